package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.ImageEvidenceBox
import com.melvovan.privatefinance.recognition.core.RecognitionFields
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RecognitionStage
import com.melvovan.privatefinance.recognition.core.RecognitionVerdict
import com.melvovan.privatefinance.recognition.core.RemoteResponseContext
import com.melvovan.privatefinance.recognition.core.RemoteStage
import com.melvovan.privatefinance.recognition.core.TextEvidence
import com.melvovan.privatefinance.recognition.core.TransactionDirection
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A model server's interpretation reply (the standard protocol, or a custom model's unwrapped one). */
@Serializable
data class RemoteResponseDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("input_id") val inputId: String,
    @SerialName("input_revision") val inputRevision: Long,
    @SerialName("authorization_generation") val authorizationGeneration: Long,
    val stage: String,
    val verdict: String,
    val fields: RemoteFieldsDto = RemoteFieldsDto(),
    val evidence: List<RemoteEvidenceDto> = emptyList(),
    val conflicts: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
    @SerialName("engine_version") val engineVersion: String = "",
) {
    fun toCore(): RemoteResponseContext {
        val remoteStage = RemoteStage.valueOf(stage)
        return RemoteResponseContext(
            requestId = requestId,
            inputId = inputId,
            inputRevision = inputRevision,
            authorizationGeneration = authorizationGeneration,
            stage = remoteStage,
            result = RecognitionResult(
                verdict = RecognitionVerdict.valueOf(verdict),
                fields = fields.toCore(),
                evidence = evidence.map { it.toCore() },
                conflicts = conflicts,
                missing = missing,
                stage = when (remoteStage) {
                    RemoteStage.Ocr -> RecognitionStage.Ocr
                    RemoteStage.Vision -> RecognitionStage.VisionModel
                    RemoteStage.Text, RemoteStage.Classify -> RecognitionStage.TextModel
                },
                engineVersion = engineVersion,
            ),
        )
    }
}

@Serializable
data class RemoteFieldsDto(
    val amount: String? = null,
    val currency: String? = null,
    val direction: String? = null,
    val counterparty: String? = null,
    @SerialName("transaction_succeeded") val transactionSucceeded: Boolean? = null,
) {
    fun toCore() = RecognitionFields(
        amount = amount,
        currency = currency,
        direction = direction?.let(TransactionDirection::valueOf) ?: TransactionDirection.Unknown,
        counterparty = counterparty,
        transactionSucceeded = transactionSucceeded,
    )
}

/** One quoted span; box is [left, top, right, bottom] in 0..1000 for evidence read from an image. */
@Serializable
data class RemoteEvidenceDto(
    val text: String,
    val start: Int,
    @SerialName("end_exclusive") val endExclusive: Int,
    val field: String? = null,
    val box: List<Int>? = null,
) {
    fun toCore() = TextEvidence(
        text = text,
        start = start,
        endExclusive = endExclusive,
        field = field,
        imageBox = box?.let { (left, top, right, bottom) -> ImageEvidenceBox(left, top, right, bottom) },
    )
}

/** A model server's OCR reply: the text and the blocks that quote it. */
@Serializable
data class RemoteOcrResponseDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("input_id") val inputId: String,
    @SerialName("input_revision") val inputRevision: Long,
    @SerialName("authorization_generation") val authorizationGeneration: Long,
    val stage: String,
    val text: String,
    val blocks: List<RemoteEvidenceDto> = emptyList(),
)
