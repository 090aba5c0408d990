/*
 * Holds a text span by start and exclusive end offsets, optionally tagged.
 */
package com.melvovan.privatefinance.recognition.core

data class TextEvidence(
    val text: String,
    val start: Int,
    val endExclusive: Int,
    val field: String? = null,
    val imageBox: ImageEvidenceBox? = null
) {
    init {
        // Zero-length spans pass this check.
        require(start >= 0 && endExclusive >= start)
    }
}
