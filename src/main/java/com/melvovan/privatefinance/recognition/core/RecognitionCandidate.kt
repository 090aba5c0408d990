/*
 * Wraps one recognition result under an id, with extras, confirmed fields and status flags.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionCandidate(
    val id: String,
    val result: RecognitionResult,
    val extras: RecognitionCandidateExtras = RecognitionCandidateExtras(),
    val confirmedFields: Set<RecognitionRequestedField> = emptySet(),
    val ambiguous: Boolean = false,
    val reviewRequired: Boolean = true,
    val autoPostEligible: Boolean = false,
    val unmatched: Boolean = false,
    val normalized: Boolean = false,
    val reviewed: Boolean = false,
)
