package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.CosmeticPatch

/**
 * A hand-test region for cosmetic similar-suppression: the patch coordinates together with
 * the page anchor they belong to.
 */
data class HandTestCosmeticRegion(val left: Int, val top: Int, val pageAnchor: String) {
    /**
     * Construction throws for negative coordinates or an anchor outside 1–256 characters.
     */
    init {
        require(left >= 0 && top >= 0)
        require(pageAnchor.length in 1..256)
    }

    fun patch(): CosmeticPatch = CosmeticPatch(left, top)

    /**
     * The patch is 9 wide and 8 high, so left 0 needs a width of at least 9.
     */
    fun fits(width: Int, height: Int) = left + 9 <= width &&
        top + 8 <= height
    fun toReviewed() = ReviewedCosmeticRegion(patch(), pageAnchor)
}
