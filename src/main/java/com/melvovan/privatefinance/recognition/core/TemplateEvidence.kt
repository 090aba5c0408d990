/*
 * Counts a candidate's independent positive samples and its negative samples, and checks them
 * against minimum thresholds.
 */
package com.melvovan.privatefinance.recognition.core

data class TemplateEvidence(
    val candidateId: String,
    val independentPositives: Int,
    val negatives: Int
) {
    /**
     * Both thresholds must hold: with the defaults, 5 positives and 0 negatives fails, while 5 and
     * 1 passes.
     */
    fun meetsEvidenceBar(
        minimumPositives: Int = REQUIRED_POSITIVES,
        minimumNegatives: Int = REQUIRED_NEGATIVES
    ): Boolean =
        independentPositives >= minimumPositives && negatives >= minimumNegatives

    companion object {
        const val REQUIRED_POSITIVES = 5
        const val REQUIRED_NEGATIVES = 1
    }
}
