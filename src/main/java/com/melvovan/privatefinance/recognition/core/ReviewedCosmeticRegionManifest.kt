/*
 * Holds a fixed list of reviewed cosmetic patches and finds one by the source app's identity and
 * page anchor. Entry checks its own fields when it is built. deviceValidated reports whether the
 * list is non-empty and every entry meets the example counts.
 */
package com.melvovan.privatefinance.recognition.core

/**
 * Compiled-in cosmetic region rules.  An entry is usable only when it matches
 * the exact source package, signer set, version range and page anchor.
 */
object ReviewedCosmeticRegionManifest {
    data class Entry(
        val id: String,
        val sourcePackage: String,
        val sourceSignerSha256: Set<String>,
        val sourceVersionRange: LongRange,
        val pageAnchor: String,
        val patch: CosmeticPatch,
        val reviewVersion: String,
        val reviewer: String,
        val positiveExamples: Int,
        val negativeExamples: Int,
    ) {
        /**
         * A failed require throws IllegalArgumentException, so a malformed entry cannot be built.
         * Signer hashes must be 64 lowercase hex characters, and the version range must be
         * non-empty and start at zero or above.
         */
        init {
            require(id.length in 1..128)
            require(sourcePackage.length in 1..255)
            require(sourceSignerSha256.isNotEmpty() && sourceSignerSha256.all { SHA256.matches(it) })
            require(!sourceVersionRange.isEmpty() && sourceVersionRange.first >= 0)
            require(pageAnchor.length in 1..256)
            require(reviewVersion.isNotBlank() && reviewVersion.length <= 128)
            require(reviewer.isNotBlank() && reviewer.length <= 128)
            require(positiveExamples >= 3 && negativeExamples >= 2)
            require(patch.left >= 0 && patch.top >= 0)
        }
    }

    // No reviewed entries are compiled in yet.
    val entries: List<Entry> = emptyList()

    /**
     * With no entries this is false.
     */
    val deviceValidated: Boolean get() = entries.isNotEmpty() && entries.all {
        it.positiveExamples >= 3 && it.negativeExamples >= 2
    }

    /**
     * The signer sets must be equal, not merely overlapping. singleOrNull returns null when no
     * entry matches and when more than one does, so overlapping entries block each other.
     */
    fun accepted(
        sourcePackage: String,
        sourceSignerSha256: Set<String>,
        sourceVersion: Long,
        pageAnchor: String,
    ): Entry? = entries.singleOrNull {
        it.sourcePackage == sourcePackage &&
            it.sourceSignerSha256 == sourceSignerSha256 &&
            sourceVersion in it.sourceVersionRange &&
            it.pageAnchor == pageAnchor
    }

    private val SHA256 = Regex("[a-f0-9]{64}")
}
