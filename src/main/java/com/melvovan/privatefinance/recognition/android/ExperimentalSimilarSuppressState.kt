/*
 * Pairs a live-suppress flag with an optional saved hand-test region.
 */
package com.melvovan.privatefinance.recognition.android

data class ExperimentalSimilarSuppressState(
    val liveSuppressEnabled: Boolean = false,
    val savedRegion: HandTestCosmeticRegion? = null,
)
