/*
 * Holds a remote classification reply decoded by kotlinx.serialization, mapping snake_case JSON
 * keys to these properties; no property has a default, so a reply missing any key fails to decode.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteClassifyResponseDto(
    @SerialName("request_id") val requestId: String,
    @SerialName("input_id") val inputId: String,
    @SerialName("input_revision") val inputRevision: Long,
    @SerialName("authorization_generation") val authorizationGeneration: Long,
    val stage: String,
    val category: String,
    @SerialName("engine_version") val engineVersion: String,
)
