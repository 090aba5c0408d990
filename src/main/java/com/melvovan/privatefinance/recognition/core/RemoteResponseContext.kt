/*
 * Tags a remote reply with its request, input and generation; results defaults to a one-item list
 * holding result.
 */
package com.melvovan.privatefinance.recognition.core

data class RemoteResponseContext(
    val requestId: String,
    val inputId: String,
    val inputRevision: Long,
    val authorizationGeneration: Long,
    val stage: RemoteStage,
    val result: RecognitionResult,
    val results: List<RecognitionResult> = listOf(result),
)
