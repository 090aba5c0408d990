/*
 * Tells whether a negative-memory fingerprint came from structured text or a normalized image.
 */
package com.melvovan.privatefinance.recognition.core

enum class ExactMemoryModality {
    StructuredText,
    NormalizedImage
}
