/*
 * Records whether a package may be read and when consent was given, rejecting invalid values at
 * construction.
 */
package com.melvovan.privatefinance.recognition.core

data class AccessibilitySourceConsent(
    val packageName: String,
    val allowed: Boolean,
    val consentedAt: Long,
) {
    init {
        // For example, an empty package name or a consentedAt of -1 throws
        // IllegalArgumentException.
        require(packageName.length in 1..255)
        require(consentedAt >= 0L)
    }
}
