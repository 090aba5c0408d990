/*
 * Not a data class, so equals compares instances by reference, not by field values.
 */
package com.melvovan.privatefinance.recognition.core

class SimilarSceneFeatures(
    val cosmeticHash: Long,
    val protectedFingerprint: String,
    val reviewVersion: String = ""
)
