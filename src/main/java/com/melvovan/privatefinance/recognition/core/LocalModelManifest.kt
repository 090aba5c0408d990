/*
 * Describes one local model as immutable data: its identity, intended use, licensing, size and
 * checksum, its files, and the ABIs, runtime and memory it needs.
 */
package com.melvovan.privatefinance.recognition.core

/**
 * The last five fields have defaults (empty strings, false or an empty set), so a manifest can be
 * built without giving them.
 */
data class LocalModelManifest(
    val id: String,
    val version: String,
    val use: LocalModelUse,
    val license: String,
    val sizeBytes: Long,
    val sha256: String,
    val files: List<ModelFile>,
    val supportedAbis: Set<String>,
    val runtimeId: String,
    val runtimeVersion: String,
    val minimumMemoryBytes: Long,
    val licenseUrl: String = "",
    val redistributionApproved: Boolean = false,
    val redistributionReviewId: String = "",
    val quantization: String = "",
    val verifiedDeviceIds: Set<String> = emptySet(),
)
