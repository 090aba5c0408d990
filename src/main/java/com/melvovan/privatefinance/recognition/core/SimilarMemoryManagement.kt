/*
 * Builds, keeps and checks memories of screens judged non-financial, so that nearly identical
 * later screens can be recognized. features turns a screen into two parts: an HMAC fingerprint of
 * everything outside a 9x8 patch, and a 64-bit difference hash of that patch. restoreFeatures
 * rebuilds these features from stored values. remember pairs features with a still-valid exact
 * memory only for a clean non-financial model result. review compares fresh features against
 * pruned memories under a SimilarMemoryPolicy and returns a candidate, a reason and whether
 * suppression is allowed.
 */
package com.melvovan.privatefinance.recognition.core

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SimilarMemoryManagement {
    /**
     * Evidence on any of these fields makes remember refuse to store a memory.
     */
    private val financialFields = setOf(
        "amount",
        "currency",
        "direction",
        "transactionSucceeded",
        "counterparty",
    )

    fun restoreFeatures(
        cosmeticHash: Long,
        protectedFingerprint: String,
        reviewVersion: String = "",
    ): SimilarSceneFeatures? {
        // An HMAC-SHA256 hex digest from features is 64 characters, and lowercase matches the %02x
        // output so equality checks in review still hold.
        if (!Regex("[0-9a-fA-F]{64}").matches(protectedFingerprint)) return null
        // This is the same 128-character cap that features uses, but an empty version is accepted
        // here while features rejects a blank one.
        if (reviewVersion.length > 128) return null
        return SimilarSceneFeatures(
            cosmeticHash = cosmeticHash,
            protectedFingerprint = protectedFingerprint.lowercase(),
            reviewVersion = reviewVersion,
        )
    }

    fun features(
        secret: ByteArray,
        input: RecognitionInput,
        grayscale: ByteArray,
        canonicalPixels: ByteArray,
        width: Int,
        height: Int,
        cosmeticPatch: CosmeticPatch,
        regionReviewVersion: String,
        regionReviewComplete: Boolean = false,
    ): SimilarSceneFeatures? {
        // A failed precondition returns null instead of throwing, and these checks keep every
        // index read below in range. For example, 9x8 passes the dimension checks, but its 72
        // grayscale bytes fail the last size check, so an image must be larger than one patch,
        // such as 10x8.
        if (
            !regionReviewComplete ||
            regionReviewVersion.isBlank() ||
            regionReviewVersion.length > 128 ||
            width < 9 ||
            height < 8 ||
            width.toLong() * height != grayscale.size.toLong() ||
            width.toLong() * height * 4 != canonicalPixels.size.toLong() ||
            cosmeticPatch.left < 0 ||
            cosmeticPatch.top < 0 ||
            cosmeticPatch.left.toLong() + 9 > width ||
            cosmeticPatch.top.toLong() + 8 > height ||
            grayscale.size <= 72 ||
            secret.size < 16
        ) {
            return null
        }
        val canonicalBytes = ByteArrayOutputStream()
        DataOutputStream(canonicalBytes).use { output ->
            listOf(
                "similar-negative/2",
                regionReviewVersion,
                input.source.name,
                input.sourceId,
                input.sourceVersion,
                input.structuredText,
            ).forEach { value ->
                val encoded = value?.toByteArray(Charsets.UTF_8)
                // Each string is length-prefixed, with -1 for null, so null and empty differ and
                // neighbouring fields cannot run together.
                output.writeInt(encoded?.size ?: -1)
                encoded?.let { output.write(it) }
            }
            output.writeInt(width)
            output.writeInt(height)
            output.writeInt(cosmeticPatch.left)
            output.writeInt(cosmeticPatch.top)
            // Inside the cosmetic patch each pixel is written as one zero byte, so cosmetic changes
            // don't alter the fingerprint; the patch's own hash below tells them apart.
            for (index in grayscale.indices) {
                val x = index % width
                val y = index / width
                if (x in cosmeticPatch.left until cosmeticPatch.left + 9 && y in cosmeticPatch.top until cosmeticPatch.top + 8) {
                    output.writeByte(0)
                } else {
                    // This copies four bytes per pixel from canonicalPixels at index*4, which the
                    // size check keeps in range.
                    output.write(canonicalPixels, index * 4, 4)
                }
            }
        }
        // The fingerprint depends on the secret as well as the content, so equal screens match
        // only under the same secret.
        val mac = Mac.getInstance("HmacSHA256").apply {
            init(SecretKeySpec(secret, "HmacSHA256"))
        }
        val protectedFingerprint = mac.doFinal(canonicalBytes.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
        // 64-bit difference hash over the 9x8 cosmetic patch.
        var hash = 0L
        // Each of the 8 rows compares 8 neighbouring pairs across the 9 columns, and bit
        // row*8+column is set when the left pixel is brighter. For example, values 200 then 100 at
        // the patch's top-left set bit 0.
        for (row in 0 until 8) {
            for (column in 0 until 8) {
                val offset = (cosmeticPatch.top + row) * width + cosmeticPatch.left + column
                // Masking with 0xff compares the bytes as unsigned values from 0 to 255.
                if (grayscale[offset].toInt() and 0xff > grayscale[offset + 1].toInt() and 0xff) {
                    hash = hash or (1L shl (row * 8 + column))
                }
            }
        }
        return SimilarSceneFeatures(hash, protectedFingerprint, regionReviewVersion)
    }

    fun remember(
        exactOrigin: ExactNegativeMemory,
        features: SimilarSceneFeatures,
        modelResult: RecognitionResult,
        now: Long,
    ): SimilarNegativeMemory? {
        // Only a clean NonFinancial answer from a text or vision model is remembered, with empty
        // fields, a non-blank scene explanation and no financial evidence.
        if (
            !validOrigin(exactOrigin, now) ||
            modelResult.verdict != RecognitionVerdict.NonFinancial ||
            modelResult.stage !in setOf(RecognitionStage.TextModel, RecognitionStage.VisionModel) ||
            modelResult.conflicts.isNotEmpty() ||
            modelResult.missing.isNotEmpty() ||
            modelResult.fields != RecognitionFields() ||
            !modelResult.evidence.any { it.field == "scene" && it.text.isNotBlank() } ||
            modelResult.evidence.any { it.field in financialFields }
        ) {
            return null
        }
        return SimilarNegativeMemory(exactOrigin, features)
    }

    fun review(
        memories: List<SimilarNegativeMemory>,
        input: RecognitionInput,
        features: SimilarSceneFeatures?,
        now: Long,
        positiveRuleMatched: Boolean,
        hasNewFinancialEvidence: Boolean,
        hasConflicts: Boolean,
        policy: SimilarMemoryPolicy = SimilarMemoryPolicy(),
    ): SimilarMemoryReview {
        // Financial signals are checked first, so they end matching even when shadowing is off.
        if (positiveRuleMatched || hasNewFinancialEvidence || hasConflicts) {
            return SimilarMemoryReview(
                candidate = null,
                reason = "财务证据或冲突优先，退出相似场景匹配",
            )
        }
        if (!policy.shadowEnabled) {
            return SimilarMemoryReview(
                candidate = null,
                reason = "影子实验未开启",
            )
        }
        if (features == null) {
            return SimilarMemoryReview(
                candidate = null,
                reason = "区域保护信息不足",
            )
        }
        // A memory matches only for the same source, sourceId and sourceVersion, an identical
        // fingerprint, and a patch hash within the policy's Hamming distance.
        val matches = prune(memories, now).filter { memory ->
            val origin = memory.exactOrigin
            origin.source == input.source &&
                origin.sourceId == input.sourceId &&
                origin.sourceVersion == input.sourceVersion &&
                memory.features.protectedFingerprint == features.protectedFingerprint &&
                java.lang.Long.bitCount(memory.features.cosmeticHash xor features.cosmeticHash) <=
                policy.maxHammingDistance
        }
        // singleOrNull gives null for zero or several matches, so ambiguity never yields a
        // candidate.
        val rawMatch = matches.singleOrNull()
        // A null active manifest version accepts any stored review version.
        val versionMismatch = rawMatch != null &&
            policy.activeRegionManifestVersion != null &&
            rawMatch.features.reviewVersion != policy.activeRegionManifestVersion
        val match = rawMatch.takeUnless { versionMismatch }
        val distance = match?.let { java.lang.Long.bitCount(it.features.cosmeticHash xor features.cosmeticHash) }
        // Given the earlier returns, this comes down to a match existing on a validated device.
        val suppressionAllowed = match != null &&
            policy.shadowEnabled &&
            policy.deviceValidated &&
            !positiveRuleMatched &&
            !hasNewFinancialEvidence &&
            !hasConflicts
        return SimilarMemoryReview(
            candidate = match,
            reason = when {
                // The branch order sets priority: ambiguity first, then a stale version, then
                // device gating.
                matches.size > 1 -> "多个相似记忆冲突，保守退出"
                versionMismatch -> "审核版本变化，旧相似记忆失效"
                match != null && !policy.deviceValidated -> "仅供展示的影子命中，未通过设备门禁，继续正常识别"
                suppressionAllowed -> "相似记忆命中，区域审核版本 ${match?.features?.reviewVersion?.ifBlank { "未记录" }}，已停止识别，不写入账本"
                match != null -> "仅记录影子命中，继续正常识别"
                else -> "没有符合区域保护和距离阈值的记忆"
            },
            hammingDistance = distance,
            suppressible = suppressionAllowed,
        )
    }

    /**
     * Drops invalid origins and keeps the 100 newest by createdAt, so review never sees older
     * valid memories.
     */
    fun prune(
        memories: List<SimilarNegativeMemory>,
        now: Long,
    ): List<SimilarNegativeMemory> =
        memories
            .filter { validOrigin(it.exactOrigin, now) }
            .sortedByDescending { it.exactOrigin.createdAt }
            .take(100)

    // An origin may live at most one day (86,400,000 ms).
    private fun validOrigin(
        origin: ExactNegativeMemory,
        now: Long,
    ): Boolean =
        origin.enabled &&
            origin.modality == ExactMemoryModality.NormalizedImage &&
            origin.createdAt <= now &&
            origin.expiresAt > now &&
            origin.expiresAt > origin.createdAt &&
            origin.createdAt >= origin.expiresAt - LearningManagement.EXACT_MEMORY_TTL_MS
}
