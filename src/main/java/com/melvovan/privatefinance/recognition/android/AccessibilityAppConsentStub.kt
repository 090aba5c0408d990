/*
 * Holds a template id and package name, the element type of acceptedApps.
 */
package com.melvovan.privatefinance.recognition.android

data class AccessibilityAppConsentStub(
    val templateId: String,
    val packageName: String,
)
