/*
 * Coarse currency of a candidate; extras default to Unknown.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionCandidateCurrency {
    Unknown,
    Cny,
    Foreign
}
