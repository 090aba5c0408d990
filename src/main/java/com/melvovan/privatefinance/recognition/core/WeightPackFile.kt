/*
 * Names one file in a weight pack with its SHA-256 digest.
 */
package com.melvovan.privatefinance.recognition.core

data class WeightPackFile(
    val path: String,
    val sha256: String
)
