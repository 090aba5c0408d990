package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilitySourceConsent

object AccessibilityExperimentProvider {
    val available: Boolean = false
    val canToggleExperiment: Boolean = false
    /**
     * A fixed reason text that does not depend on any input.
     */
    val unavailableReason: String = "普通版不包含无障碍采集服务"
    val acceptedApps: List<AccessibilityAppConsentStub> = emptyList()

    /**
     * Always null, so callers must handle having no snapshot.
     */
    fun lastSnapshot(): AccessibilityHandTestSnapshot? = null

    /**
     * The listener is never stored or invoked.
     */
    fun observeHandTest(listener: (AccessibilityHandTestSnapshot) -> Unit) = Unit

    fun applyConsent(
        experimentEnabled: Boolean,
        consents: List<AccessibilitySourceConsent>,
    ) = Unit
}
