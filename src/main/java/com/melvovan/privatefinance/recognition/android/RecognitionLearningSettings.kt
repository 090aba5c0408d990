/*
 * Stores the recognition learning state as one JSON string under a fixed key, and keeps a random
 * secret next to it, using injected get and put functions. Loading decodes the stored DTO and
 * drops any rule or memory whose enum names fail to parse. It then normalizes rules and prunes
 * memories for the given time, and saving does the same before encoding. One lock serializes load,
 * save and secret.
 */
package com.melvovan.privatefinance.recognition.android

import android.util.Base64
import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.ExactNegativeMemory
import com.melvovan.privatefinance.recognition.core.FiniteRuleDefinition
import com.melvovan.privatefinance.recognition.core.LearnedRule
import com.melvovan.privatefinance.recognition.core.LearnedRuleLifecycle
import com.melvovan.privatefinance.recognition.core.LearningManagement
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.security.SecureSettings
import java.security.SecureRandom
import kotlinx.serialization.json.Json

/**
 * randomBytes fills the given array in place, and any such filler can replace SecureRandom.
 */
class RecognitionLearningSettings(
    private val getValue: (String) -> String?,
    private val putValue: (String, String) -> Unit,
    private val randomBytes: (ByteArray) -> Unit = SecureRandom()::nextBytes
) {
    constructor(settings: SecureSettings) : this(settings::get, settings::put)

    private val json = Json {
        // Stored JSON with extra fields still decodes instead of failing the whole load.
        ignoreUnknownKeys = true
        // Every field is written, defaults included.
        encodeDefaults = true
    }
    private val lock = Any()

    fun load(now: Long = System.currentTimeMillis()): RecognitionLearningState = synchronized(lock) {
        // Missing or undecodable JSON gives a default state (both switches on, no rules or
        // memories) rather than an exception.
        val decoded = getValue(STATE_KEY)
            ?.let { raw -> runCatching { json.decodeFromString(LearningDto.serializer(), raw).toState() }.getOrNull() }
            ?: RecognitionLearningState()
        // Normalization also runs on load, so callers get rules and memories adjusted to now even
        // if nothing was saved since.
        decoded.copy(
            rules = LearningManagement.normalizeRules(decoded.rules, now),
            memories = LearningManagement.pruneMemories(decoded.memories, now)
        )
    }

    fun save(state: RecognitionLearningState, now: Long = System.currentTimeMillis()) = synchronized(lock) {
        val safeState = state.copy(
            rules = LearningManagement.normalizeRules(state.rules, now),
            memories = LearningManagement.pruneMemories(state.memories, now)
        )
        // Only the normalized copy is written, and the caller's state object is left as passed.
        putValue(STATE_KEY, json.encodeToString(LearningDto.serializer(), safeState.toDto()))
    }

    /**
     * Returns the stored secret when it decodes from Base64 to at least 16 bytes; otherwise it
     * generates 32 new bytes and stores them in place of the short or corrupt value.
     */
    fun secret(): ByteArray = synchronized(lock) {
        getValue(SECRET_KEY)?.let { encoded ->
            runCatching { Base64.decode(encoded, Base64.NO_WRAP) }
                .getOrNull()
                ?.takeIf { it.size >= 16 }
                ?.let { return it }
        }
        // Generation runs under the lock, so two concurrent first calls can't store different
        // secrets.
        ByteArray(32).also {
            randomBytes(it)
            putValue(SECRET_KEY, Base64.encodeToString(it, Base64.NO_WRAP))
        }
    }

    private fun LearningDto.toState(): RecognitionLearningState = RecognitionLearningState(
        learningEnabled = learningEnabled,
        negativeMemoryEnabled = negativeMemoryEnabled,
        rules = rules.mapNotNull { it.toCore() },
        memories = memories.mapNotNull { it.toCore() }
    )

    private fun RecognitionLearningState.toDto(): LearningDto = LearningDto(
        learningEnabled = learningEnabled,
        negativeMemoryEnabled = negativeMemoryEnabled,
        rules = rules.map { it.toDto() },
        memories = memories.map { it.toDto() }
    )

    /**
     * An unknown source or lifecycle name throws inside runCatching and becomes null, so toState
     * drops only that rule.
     */
    private fun RuleDto.toCore(): LearnedRule? = runCatching {
        LearnedRule(
            id = id,
            version = version,
            originInputId = originInputId,
            originSampleFingerprint = originSampleFingerprint,
            definition = FiniteRuleDefinition(
                source = RecognitionSource.valueOf(source),
                sourceId = sourceId,
                sourceVersion = sourceVersion,
                requiredAnchors = requiredAnchors,
                amountAnchor = amountAnchor,
                directionAnchor = directionAnchor,
                successAnchor = successAnchor,
                forbiddenAnchors = forbiddenAnchors
            ),
            lifecycle = LearnedRuleLifecycle.valueOf(lifecycle),
            createdAt = createdAt,
            expiresAt = expiresAt,
            positiveSampleIds = positives.toSet(),
            negativeSampleIds = negatives.toSet(),
            failedSampleIds = failures.toSet(),
            hitCount = hitCount.coerceAtLeast(0),
            pauseReason = pauseReason,
            false
        )
    }.getOrNull()

    /**
     * Enums are stored by name and the id sets become lists, the reverse of toCore.
     */
    private fun LearnedRule.toDto(): RuleDto = RuleDto(
        id = id,
        version = version,
        originInputId = originInputId,
        originSampleFingerprint = originSampleFingerprint,
        source = definition.source.name,
        sourceId = definition.sourceId,
        sourceVersion = definition.sourceVersion,
        requiredAnchors = definition.requiredAnchors,
        amountAnchor = definition.amountAnchor,
        directionAnchor = definition.directionAnchor,
        successAnchor = definition.successAnchor,
        forbiddenAnchors = definition.forbiddenAnchors,
        lifecycle = lifecycle.name,
        createdAt = createdAt,
        expiresAt = expiresAt,
        positives = positiveSampleIds.toList(),
        negatives = negativeSampleIds.toList(),
        failures = failedSampleIds.toList(),
        hitCount = hitCount,
        pauseReason = pauseReason
    )

    /**
     * As with rules, a bad source or modality name turns this memory into null so it is skipped.
     */
    private fun MemoryDto.toCore(): ExactNegativeMemory? = runCatching {
        ExactNegativeMemory(
            id = id,
            source = RecognitionSource.valueOf(source),
            sourceId = sourceId,
            sourceVersion = sourceVersion,
            modality = ExactMemoryModality.valueOf(modality),
            fingerprint = fingerprint,
            reason = reason,
            createdAt = createdAt,
            expiresAt = expiresAt,
            enabled = enabled,
            hitCount = hitCount.coerceAtLeast(0)
        )
    }.getOrNull()

    private fun ExactNegativeMemory.toDto(): MemoryDto = MemoryDto(
        id = id,
        source = source.name,
        sourceId = sourceId,
        sourceVersion = sourceVersion,
        modality = modality.name,
        fingerprint = fingerprint,
        reason = reason,
        createdAt = createdAt,
        expiresAt = expiresAt,
        enabled = enabled,
        hitCount = hitCount
    )

    private companion object {
        const val STATE_KEY = "recognition_learning_state_v1"
        const val SECRET_KEY = "recognition_learning_hmac_secret_v1"
    }
}
