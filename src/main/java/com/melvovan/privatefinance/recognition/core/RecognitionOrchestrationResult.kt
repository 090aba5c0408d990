/*
 * Carries one orchestration outcome: its status, a reason, the candidates and the stage attempts;
 * unless given, events hold one entry per attempt, in the same order.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionOrchestrationResult(
    val status: RecognitionOrchestrationStatus,
    val reason: String,
    val candidates: List<RecognitionCandidate>,
    val attempts: List<StageAttempt>,
    val events: List<RecognitionOrchestrationEvent> = attempts.map(::RecognitionOrchestrationEvent),
    val autoPostEligible: Boolean = false,
)
