/*
 * Holds a box whose edges lie on a 0 to 1000 scale.
 */
package com.melvovan.privatefinance.recognition.core

data class ImageEvidenceBox(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
) {
    init {
        require(left in 0..1000)
        require(top in 0..1000)
        require(right in 0..1000)
        require(bottom in 0..1000)
        // Strict comparison rejects zero-size boxes; left 10 with right 10 throws.
        require(right > left)
        require(bottom > top)
    }
}
