/*
 * Wraps a single stage attempt as a recognition orchestration event.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionOrchestrationEvent(val attempt: StageAttempt)
