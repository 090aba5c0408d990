/*
 * Settings that review uses to gate, bound and version-check similar matches.
 */
package com.melvovan.privatefinance.recognition.core

data class SimilarMemoryPolicy(
    val shadowEnabled: Boolean = false,
    val deviceValidated: Boolean = false,
    val maxHammingDistance: Int = 2,
    val activeRegionManifestVersion: String? = null,
) {
    init {
        // Only distances 0 to 2 are allowed; anything else throws.
        require(maxHammingDistance in 0 until 3)
    }
}
