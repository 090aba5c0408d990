/*
 * One executor's attempt at a task: its resulting state, a reason, and an optional location and
 * modality.
 */
package com.melvovan.privatefinance.recognition.core

data class StageAttempt(
    val taskId: String,
    val executorId: String,
    val location: RecognitionExecutorLocation?,
    val modality: RecognitionExecutorModality?,
    val state: RecognitionAttemptState,
    val reason: String
)
