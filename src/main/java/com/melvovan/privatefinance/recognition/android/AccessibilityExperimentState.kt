/*
 * Holds the experiment on/off flag and per-package consents, off and empty by default.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilitySourceConsent

data class AccessibilityExperimentState(
  val experimentEnabled: Boolean = false,
  val sourceConsents: List<AccessibilitySourceConsent> = emptyList(),
)
