package com.melvovan.privatefinance.recognition.core

/**
 * As a data class, equality compares path, size and digest together.
 */
data class ModelFile(
    /** Path of the file within the model. */
    val path: String,
    val sizeBytes: Long,
    /** Expected SHA-256 digest. */
    val sha256: String,
)
