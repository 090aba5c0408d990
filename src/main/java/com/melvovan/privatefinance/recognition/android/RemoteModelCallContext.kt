/*
 * Holds one remote model call's endpoint, model and credentials. A later snapshot can be checked
 * against it before it is applied to a base config.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemotePolicy

data class RemoteModelCallContext(
    val profileId: String,
    val configurationRevision: Long,
    val endpoint: String,
    val modelName: String,
    val responsesApi: Boolean,
    val customModel: Boolean,
    val serverIdentity: String,
    val token: String,
    val authorizationGeneration: Long
) {
    val isComplete: Boolean get() = endpoint.isNotBlank() && modelName.isNotBlank() && token.isNotBlank()

    /**
     * Endpoints match when they normalize to the same origin. Model name, API flags and
     * authorizationGeneration are not compared.
     */
    fun stillMatches(other: RemoteModelCallContext?): Boolean = other != null &&
        profileId == other.profileId &&
        configurationRevision == other.configurationRevision &&
        RemotePolicy.normalizeOrigin(endpoint) == RemotePolicy.normalizeOrigin(other.endpoint) &&
        serverIdentity == other.serverIdentity &&
        token == other.token

    /**
     * Only model, API mode, endpoint and server identity replace the base values. The token is not
     * copied.
     */
    fun asTarget(base: RemoteRecognitionConfig): RemoteRecognitionConfig = base.copy(
        customModel = customModel,
        modelName = modelName,
        responsesApi = responsesApi,
        endpoint,
        serverIdentity = serverIdentity
    )
}
