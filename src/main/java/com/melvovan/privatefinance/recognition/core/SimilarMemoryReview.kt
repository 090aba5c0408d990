/*
 * Outcome of checking a stored negative memory; it suppresses only when the private flag is set
 * and a candidate exists.
 */
package com.melvovan.privatefinance.recognition.core

data class SimilarMemoryReview(
    val candidate: SimilarNegativeMemory?,
    val reason: String,
    val hammingDistance: Int? = null,
    private val suppressible: Boolean = false
) {
    val shouldSuppress: Boolean
        get() = suppressible && candidate != null
}
