/*
 * Contract for a recognition backend: it declares capabilities and readiness (true by default) and
 * returns candidate patches for a modality and request.
 */
package com.melvovan.privatefinance.recognition.core

interface RecognitionExecutor {
    val id: String
    val capabilities: Set<RecognitionExecutorCapability>

    val isReady: Boolean get() = true

    suspend fun execute(
        modality: RecognitionExecutorModality,
        request: RecognitionExecutorRequest
    ): List<RecognitionCandidatePatch>
}
