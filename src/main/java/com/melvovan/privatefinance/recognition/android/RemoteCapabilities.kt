package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/** What a model server declares at /v1/capabilities (a custom model's probe fills it locally). */
@Serializable
data class RemoteCapabilities(
    val protocol_version: String,
    val server_identity: String,
    val modalities: List<String> = emptyList(),
    val max_input_bytes: Long = 0L,
    val max_response_bytes: Long = 0L,
    val retains_inputs: Boolean = false,
)
