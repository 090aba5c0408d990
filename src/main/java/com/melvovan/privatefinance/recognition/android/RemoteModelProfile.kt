package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/** One named remote model setup; its token is stored apart, under the profile's id. */
@Serializable
data class RemoteModelProfile(
    val id: String,
    val displayName: String,
    val modelName: String = "",
    val endpoint: String = "",
    val responsesApi: Boolean = false,
    val customModel: Boolean = false,
    val serverIdentity: String = "",
    val authorized: Boolean = false,
    val authorizationGeneration: Long = 0L,
    val updatedAtMillis: Long = 0L,
)
