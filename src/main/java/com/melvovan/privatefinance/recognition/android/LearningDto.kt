package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

/** Stored forms of the learning state (RecognitionLearningSettings, SimilarMemorySettings). */
@Serializable
internal data class LearningDto(
    val learningEnabled: Boolean = true,
    val negativeMemoryEnabled: Boolean = true,
    val rules: List<RuleDto> = emptyList(),
    val memories: List<MemoryDto> = emptyList(),
)

@Serializable
internal data class RuleDto(
    val id: String,
    val version: Int = 1,
    val originInputId: String,
    val originSampleFingerprint: String? = null,
    val source: String,
    val sourceId: String? = null,
    val sourceVersion: String? = null,
    val requiredAnchors: List<String>,
    val amountAnchor: String,
    val directionAnchor: String,
    val successAnchor: String,
    val forbiddenAnchors: List<String> = emptyList(),
    val lifecycle: String,
    val createdAt: Long,
    val expiresAt: Long? = null,
    val positives: List<String> = emptyList(),
    val negatives: List<String> = emptyList(),
    val failures: List<String> = emptyList(),
    val hitCount: Int = 0,
    val pauseReason: String? = null,
)

@Serializable
internal data class MemoryDto(
    val id: String,
    val source: String,
    val sourceId: String? = null,
    val sourceVersion: String? = null,
    val modality: String,
    val fingerprint: String,
    val reason: String,
    val createdAt: Long,
    val expiresAt: Long,
    val enabled: Boolean = true,
    val hitCount: Int = 0,
)

@Serializable
internal data class SimilarStateDto(
    val version: Int = 1,
    val shadowEnabled: Boolean = false,
    val memories: List<SimilarRowDto> = emptyList(),
)

@Serializable
internal data class SimilarRowDto(
    val origin: MemoryDto,
    val cosmeticHash: Long,
    val protectedFingerprint: String,
    val reviewVersion: String = "",
)

@Serializable
internal data class ObservationDto(
    val eventKey: String,
    val source: String,
    val at: Long,
    val digest: String,
    val modelAvailable: Boolean,
    val comparisons: List<ComparisonDto> = emptyList(),
)
