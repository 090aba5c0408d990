/*
 * Serializable shape of a remote recognition request: RemoteRequestDto.from flattens a
 * RemoteRequestContext and the request text into one flat record, and the SerialName annotations
 * give its multi-word fields snake_case keys.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemoteRequestContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RemoteRequestDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("idempotency_key") val idempotencyKey: String,
    @SerialName("input_id") val inputId: String,
    @SerialName("input_revision") val inputRevision: Long,
    @SerialName("authorization_generation") val authorizationGeneration: Long,
    val source: String,
    val stage: String,
    val text: String,
    ) {
    companion object {
        /**
         * Copies every context field unchanged, except source and stage, which are stored as their
         * name strings rather than as objects.
         */
        fun from(context: RemoteRequestContext, text: String) = RemoteRequestDto(
            requestId = context.requestId,
            idempotencyKey = context.idempotencyKey,
            inputId = context.inputId,
            inputRevision = context.inputRevision,
            authorizationGeneration = context.authorizationGeneration,
            source = context.source.name,
            stage = context.stage.name,
            text = text,
        )
    }
}
