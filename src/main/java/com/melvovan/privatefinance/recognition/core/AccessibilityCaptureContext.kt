/*
 * Carries what AccessibilityCapturePolicy checks for one capture: three permission flags, lock,
 * window and keyboard state, and the app's package, signer digests, version and window class.
 */
package com.melvovan.privatefinance.recognition.core

data class AccessibilityCaptureContext(
    val sourceAllowed: Boolean,
    val systemAllowed: Boolean,
    val experimentAllowed: Boolean,
    val locked: Boolean,
    val packageName: String,
    val signerSha256: Set<String>,
    val versionCode: Long,
    val windowClass: String,
    val applicationWindow: Boolean,
    val keyboardVisible: Boolean = false,
    val handTestWithoutReviewedTemplate: Boolean = false,
)
