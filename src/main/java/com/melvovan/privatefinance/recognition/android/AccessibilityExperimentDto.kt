package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent; the experiment starts disabled.
 */
@Serializable
internal data class AccessibilityExperimentDto(
    val version: Int = 1,
    val experimentEnabled: Boolean = false,
    val consents: List<AccessibilityConsentDto> = emptyList(),
)
