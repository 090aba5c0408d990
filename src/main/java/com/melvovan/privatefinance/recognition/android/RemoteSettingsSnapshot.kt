/*
 * Bundles recognition config, model profiles, a nullable active id and call context into one
 * value.
 */
package com.melvovan.privatefinance.recognition.android

data class RemoteSettingsSnapshot(
    val config: RemoteRecognitionConfig,
    val profiles: List<RemoteModelProfile>,
    val activeId: String?,
    val callContext: RemoteModelCallContext,
)
