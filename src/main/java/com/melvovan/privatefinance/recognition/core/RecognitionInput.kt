/*
 * Carries one recognition request: identity, revision, source and capture time, plus optional
 * text, image reference and source metadata.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionInput(
    val id: String,
    val revision: Long,
    val source: RecognitionSource,
    val capturedAt: Long,
    val structuredText: String = "",
    val imageRef: String? = null,
    val sourceId: String? = null,
    val sourceVersion: String? = null,
)
