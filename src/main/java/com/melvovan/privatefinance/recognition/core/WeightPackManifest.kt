/*
 * Describes a weight pack's identity, runtime and hashed files.
 */
package com.melvovan.privatefinance.recognition.core

data class WeightPackManifest(
    val id: String,
    val version: String,
    val runtime: String,
    val files: List<WeightPackFile>,
    val displayName: String? = null
) {
    /**
     * Ignores file order and path case: entries sorted by lowercased path, joined as path=hash
     * lines.
     */
    val fingerprint: String
        get() = files.sortedBy { it.path.lowercase() }
            .joinToString(separator = "\n") { "${it.path.lowercase()}=${it.sha256}" }
}
