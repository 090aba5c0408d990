/*
 * Serializable per-rule state keyed by ruleId; fields missing during decoding fall back to off,
 * unreviewed, version 0, no draft and no samples.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
data class RuleStateDto(
    val ruleId: String,
    val enabled: Boolean = false,
    val autoPostApproved: Boolean = false,
    val needsReview: Boolean = false,
    val version: Int = 0,
    val draft: RuleDraftDto? = null,
    val sampleKeys: List<String> = emptyList(),
)
