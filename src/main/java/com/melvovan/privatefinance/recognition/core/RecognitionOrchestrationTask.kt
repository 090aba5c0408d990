/*
 * Describes one piece of recognition work: its input, the fields to request and the starting
 * candidates. Unless set, the kind is Extract, both flags are false and there are no target
 * candidate ids.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionOrchestrationTask(
    val id: String,
    val input: RecognitionInput,
    val requestedFields: Set<RecognitionRequestedField>,
    val initialCandidates: List<RecognitionCandidate>,
    val multipleTransactionsUncertain: Boolean = false,
    val initialNonFinancialVerified: Boolean = false,
    val kind: RecognitionTaskKind = RecognitionTaskKind.Extract,
    val targetCandidateIds: Set<String> = emptySet(),
)
