/*
 * Reports live similar suppression as unavailable and switched off. Every flag is false and the
 * saved region is null. Each attach, bind, setter, reset and save call returns Unit without
 * keeping anything, so snapshot always gives a default ExperimentalSimilarSuppressState.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.security.SecureSettings

object SimilarLiveSuppressProvider {
    val available = false
    val unavailableReason = "普通版不包含相似实抑制"
    val liveSuppressEnabled = false
    val canEnableLiveSuppress = false
    val savedRegion: HandTestCosmeticRegion? = null

    fun attach(settings: SecureSettings) = Unit

    fun bind(
        getValue: (String) -> String?,
        putValue: (String, String) -> Unit,
    ) = Unit

    fun setLiveSuppressEnabled(enabled: Boolean) = Unit

    fun reset() = Unit

    fun saveRegion(region: HandTestCosmeticRegion?) = Unit

    fun regionForFeatures(): ReviewedCosmeticRegion? = null

    /**
     * Returns false whatever regionFitsCurrentImage is.
     */
    fun liveSuppressAllowed(regionFitsCurrentImage: Boolean): Boolean = false

    fun snapshot(): ExperimentalSimilarSuppressState = ExperimentalSimilarSuppressState()
}
