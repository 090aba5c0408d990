/*
 * Immutable value for one learned rule: definition, origin, lifecycle state, timestamps, sample id
 * sets and hit count.
 */
package com.melvovan.privatefinance.recognition.core

/**
 * Unset fields default to version 1, Candidate, empty sample sets, zero hits, not eligible for
 * auto-post and unacknowledged.
 */
data class LearnedRule(
    val id: String,
    val version: Int = 1,
    val originInputId: String,
    val originSampleFingerprint: String? = null,
    val definition: FiniteRuleDefinition,
    val lifecycle: LearnedRuleLifecycle = LearnedRuleLifecycle.Candidate,
    val createdAt: Long,
    val expiresAt: Long? = null,
    val positiveSampleIds: Set<String> = emptySet(),
    val negativeSampleIds: Set<String> = emptySet(),
    val failedSampleIds: Set<String> = emptySet(),
    val hitCount: Int = 0,
    val pauseReason: String? = null,
    val autoPostEligible: Boolean = false,
    val acknowledged: Boolean = false,
)
