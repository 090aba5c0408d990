package com.melvovan.privatefinance.recognition.core

/**
 * Pairs a result with its gate outcome and checks. These never enable auto-posting.
 */
data class LocalModelInterpretation(
    val result: RecognitionResult,
    val decision: RecognitionDecision,
    val gate: LocalModelGateResult,
    val checks: List<LocalModelGateCheck>,
    val runtimeInvoked: Boolean,
) {
    // Local model output is never posted automatically.
    val autoPostEligible: Boolean get() = false
}
