/*
 * Pairs a learned rule with its optional matched result and an acceptance verdict plus reason.
 */
package com.melvovan.privatefinance.recognition.core

data class ShadowReview(
    val rule: LearnedRule,
    val matchedResult: RecognitionResult?,
    val accepted: Boolean,
    val reason: String,
)
