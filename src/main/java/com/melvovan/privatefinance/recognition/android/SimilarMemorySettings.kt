/*
 * Stores SimilarMemoryState as one JSON string under KEY, using injected read and write functions.
 * load decodes the stored object, rebuilds each row into a SimilarNegativeMemory and then
 * normalizes the result. save normalizes first and then writes. Because both paths go through
 * normalize, loaded and stored lists follow the same pruning, per-id dedup, newest-first order and
 * 100-row cap.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.ExactMemoryModality
import com.melvovan.privatefinance.recognition.core.ExactNegativeMemory
import com.melvovan.privatefinance.recognition.core.RecognitionSource
import com.melvovan.privatefinance.recognition.core.SimilarMemoryManagement
import com.melvovan.privatefinance.recognition.core.SimilarNegativeMemory
import com.melvovan.privatefinance.security.SecureSettings
import kotlinx.serialization.json.Json

class SimilarMemorySettings(
    private val getValue: (String) -> String?,
    private val putValue: (String, String) -> Unit,
) {
    /**
     * Binds reads and writes to SecureSettings get and put.
     */
    constructor(settings: SecureSettings) : this(settings::get, settings::put)

    /**
     * Stored JSON with extra fields still decodes, and fields holding default values are written
     * out as well.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun load(now: Long = System.currentTimeMillis()): SimilarMemoryState {
        // A missing key, JSON that fails to decode, or any version other than 1 each give an empty
        // default state rather than an exception.
        val encoded = getValue(KEY) ?: return SimilarMemoryState()
        val dto = runCatching { json.decodeFromString(SimilarStateDto.serializer(), encoded) }.getOrNull()
            ?: return SimilarMemoryState()
        if (dto.version != 1) return SimilarMemoryState()
        // Each row is rebuilt inside runCatching. An unknown source or modality name makes valueOf
        // throw, and that drops only this row.
        val memories = dto.memories.mapNotNull { row ->
            runCatching {
                val exact = row.origin
                // A null from restoreFeatures also drops the row. A negative stored hitCount loads
                // as 0, so -3 becomes 0.
                SimilarMemoryManagement.restoreFeatures(
                    row.cosmeticHash,
                    row.protectedFingerprint,
                    row.reviewVersion,
                )?.let { features ->
                    SimilarNegativeMemory(
                        ExactNegativeMemory(
                            id = exact.id,
                            source = RecognitionSource.valueOf(exact.source),
                            sourceId = exact.sourceId,
                            sourceVersion = exact.sourceVersion,
                            modality = ExactMemoryModality.valueOf(exact.modality),
                            fingerprint = exact.fingerprint,
                            reason = exact.reason,
                            createdAt = exact.createdAt,
                            expiresAt = exact.expiresAt,
                            enabled = exact.enabled,
                            hitCount = exact.hitCount.coerceAtLeast(0),
                        ),
                        features,
                    )
                }
            }.getOrNull()
        }
        // Normalizing after decoding removes memories that have expired since they were saved,
        // measured against now.
        return normalize(
            SimilarMemoryState(shadowEnabled = dto.shadowEnabled, memories = memories),
            now,
        )
    }

    fun save(state: SimilarMemoryState, now: Long = System.currentTimeMillis()) {
        // Normalizing before encoding keeps the stored JSON to at most 100 rows with unique ids.
        val normalized = normalize(state, now)
        val dto = SimilarStateDto(
            shadowEnabled = normalized.shadowEnabled,
            memories = normalized.memories.map { memory ->
                val exact = memory.exactOrigin
                SimilarRowDto(
                    origin = MemoryDto(
                        id = exact.id,
                        source = exact.source.name,
                        sourceId = exact.sourceId,
                        sourceVersion = exact.sourceVersion,
                        modality = exact.modality.name,
                        fingerprint = exact.fingerprint,
                        reason = exact.reason,
                        createdAt = exact.createdAt,
                        expiresAt = exact.expiresAt,
                        enabled = exact.enabled,
                        hitCount = exact.hitCount,
                    ),
                    cosmeticHash = memory.features.cosmeticHash,
                    protectedFingerprint = memory.features.protectedFingerprint,
                    reviewVersion = memory.features.reviewVersion,
                )
            },
        )
        // Replaces the whole value under KEY; earlier content is not merged.
        putValue(KEY, json.encodeToString(SimilarStateDto.serializer(), dto))
    }

    companion object {
        const val KEY = "recognition_similar_shadow_state_v1"

        /**
         * A memory is kept only if prune, given a one-element list with that memory, returns
         * something at now. distinctBy then keeps the first memory per id in input order, and the
         * rest are sorted by createdAt descending and cut to 100. For example, A(created 5),
         * A(created 9) and B(created 7) become B(7), A(5).
         */
        fun normalize(state: SimilarMemoryState, now: Long): SimilarMemoryState {
            val memories = state.memories
                // Pruned as if enabled, so disabled rows are kept.
                .filter {
                    SimilarMemoryManagement.prune(
                        listOf(it.copy(exactOrigin = it.exactOrigin.copy(enabled = true))),
                        now,
                    ).isNotEmpty()
                }
                .distinctBy { it.exactOrigin.id }
                .sortedByDescending { it.exactOrigin.createdAt }
                .take(100)
            // shadowEnabled passes through unchanged; only memories is replaced.
            return state.copy(memories = memories)
        }
    }
}
