/*
 * Pairs an exact negative memory with its similar-scene features.
 */
package com.melvovan.privatefinance.recognition.core

data class SimilarNegativeMemory(
    val exactOrigin: ExactNegativeMemory,
    val features: SimilarSceneFeatures
)
