/*
 * Immutable negative-memory entry matched by fingerprint and modality, with source, timestamps,
 * and defaults of enabled and zero hits.
 */
package com.melvovan.privatefinance.recognition.core

data class ExactNegativeMemory(
    val id: String,
    val source: RecognitionSource,
    val sourceId: String?,
    val sourceVersion: String?,
    val modality: ExactMemoryModality,
    val fingerprint: String,
    val reason: String,
    val createdAt: Long,
    val expiresAt: Long,
    val enabled: Boolean = true,
    val hitCount: Int = 0,
)
