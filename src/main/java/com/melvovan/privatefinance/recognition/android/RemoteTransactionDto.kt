/*
 * Turns a decoded remote transaction payload into a core RecognitionResult. Every property has a
 * default, so absent keys still decode, and a missing verdict becomes "Financial". The caller
 * supplies the stage, and the result is always tagged with the source "remote/transactions".
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteTransactionDto(
    val verdict: String = "Financial",
    val fields: RemoteFieldsDto = RemoteFieldsDto(),
    val evidence: List<RemoteEvidenceDto> = emptyList(),
    val conflicts: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
) {
    /**
     * `valueOf` needs the exact constant name, so a verdict with a different case or an unknown
     * value throws IllegalArgumentException.
     */
    fun toResult(stage: RecognitionStage): RecognitionResult = RecognitionResult(
        RecognitionVerdict.valueOf(verdict),
        fields.toCore(),
        evidence.map(RemoteEvidenceDto::toCore),
        conflicts,
        missing,
        stage,
        "remote/transactions",
    )
}
