/*
 * Carries a result and extras for a candidate; candidateId may be null, and replacesCandidateId
 * defaults to null.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionCandidatePatch(
    val candidateId: String?,
    val result: RecognitionResult,
    val extras: RecognitionCandidateExtras = RecognitionCandidateExtras(),
    val replacesCandidateId: String? = null
)
