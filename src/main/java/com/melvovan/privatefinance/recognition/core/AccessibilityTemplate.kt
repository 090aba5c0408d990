/*
 * Describes an accessibility template by its target package, signer hashes, version code, window
 * class and named result anchors.
 */
package com.melvovan.privatefinance.recognition.core

data class AccessibilityTemplate(
    val id: String,
    val packageName: String,
    val signerSha256: Set<String>,
    val versionCode: Long,
    val windowClass: String,
    val resultAnchors: Map<String, String>,
    val tested: Boolean = false,
)
