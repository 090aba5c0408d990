package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.AccessibilityCaptureDecision
import com.melvovan.privatefinance.recognition.core.RecognitionNextAction

/**
 * Only the first four fields are required; the rest stay null unless set.
 */
data class AccessibilityHandTestSnapshot(
  val packageName: String,
  val windowClass: String,
  val decision: AccessibilityCaptureDecision,
  val reason: String,
  val nodeCount: Int? = null,
  val pendingAction: RecognitionNextAction? = null,
  val pendingReason: String? = null,
  val amount: String? = null,
)
