/*
 * Input handed to an executor; allowed id sets default empty, and remoteAuthorized is a lambda
 * defaulting to true.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionExecutorRequest(
    val task: RecognitionOrchestrationTask,
    val candidates: List<RecognitionCandidate>,
    val allowedCategoryIds: Set<String> = emptySet(),
    val allowedAccountIds: Set<String> = emptySet(),
    val remoteAuthorized: () -> Boolean = { true }
)
