/*
 * Holds the two learning switches, both on by default, plus the rules and negative memories that
 * RecognitionLearningSettings loads and saves.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.ExactNegativeMemory
import com.melvovan.privatefinance.recognition.core.LearnedRule

data class RecognitionLearningState(
    val learningEnabled: Boolean = true,
    val negativeMemoryEnabled: Boolean = true,
    val rules: List<LearnedRule> = emptyList(),
    val memories: List<ExactNegativeMemory> = emptyList()
)
