package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/**
 * Serialized consent record for one app package, allowed or denied.
 */
@Serializable
internal data class AccessibilityConsentDto(
    val packageName: String,
    val allowed: Boolean,
    val consentedAt: Long,
)
