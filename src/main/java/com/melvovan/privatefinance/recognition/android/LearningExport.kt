/*
 * Turns the recognition learning state and the similar-memory state into one compact UTF-8 JSON
 * document. The document has fixed header fields, then one array each for rules, exact memories
 * and similar memories, with one flat object per entry. When a source id, source version or rule
 * expiry is null, its key is left out rather than written as JSON null. Rules export only the
 * counts of their positive, negative and failed sample id lists, never the ids themselves.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object LearningExport {
    /**
     * exportedAt defaults to the current wall-clock millis. Passing a fixed value gives the same
     * bytes for the same inputs, because the JSON builders keep keys in insertion order.
     */
    fun encode(
        learning: RecognitionLearningState,
        similar: SimilarMemoryState,
        exportedAt: Long = System.currentTimeMillis(),
    ): ByteArray {
        val json = buildJsonObject {
            put("schema", "private-finance-learning/1")
            put("exported_at", exportedAt)
            // These three flags are constants. They are written as false whatever the state
            // contains.
            put("contains_raw_images", false)
            put("contains_ocr_text", false)
            put("contains_credentials", false)
            put("rules", buildJsonArray {
                learning.rules.forEach { rule ->
                    add(buildJsonObject {
                        put("id", rule.id)
                        put("version", rule.version)
                        put("source", rule.definition.source.name)
                        // The let call skips the key when the value is null, so a reader will not
                        // find "source_id" at all, rather than a null.
                        rule.definition.sourceId?.let { put("source_id", it) }
                        rule.definition.sourceVersion?.let { put("source_version", it) }
                        put("required_anchors", buildJsonArray { rule.definition.requiredAnchors.forEach { add(JsonPrimitive(it)) } })
                        put("amount_anchor", rule.definition.amountAnchor)
                        put("direction_anchor", rule.definition.directionAnchor)
                        put("success_anchor", rule.definition.successAnchor)
                        put("forbidden_anchors", buildJsonArray { rule.definition.forbiddenAnchors.forEach { add(JsonPrimitive(it)) } })
                        put("lifecycle", rule.lifecycle.name)
                        put("created_at", rule.createdAt)
                        rule.expiresAt?.let { put("expires_at", it) }
                        // Only the size of each id list leaves the device. For example, a rule
                        // with three positive sample ids exports "positive_count": 3.
                        put("positive_count", rule.positiveSampleIds.size)
                        put("negative_count", rule.negativeSampleIds.size)
                        put("failure_count", rule.failedSampleIds.size)
                        put("hit_count", rule.hitCount)
                        // Written as false for every rule, whatever its lifecycle or hit count.
                        put("auto_post_eligible", false)
                    })
                }
            })
            put("exact_memories", buildJsonArray {
                learning.memories.forEach { memory ->
                    add(buildJsonObject {
                        put("id", memory.id)
                        put("source", memory.source.name)
                        memory.sourceId?.let { put("source_id", it) }
                        memory.sourceVersion?.let { put("source_version", it) }
                        put("modality", memory.modality.name)
                        put("device_bound_fingerprint", memory.fingerprint)
                        put("reason", memory.reason)
                        put("created_at", memory.createdAt)
                        // A rule's expiresAt is optional, but an exact memory's expiresAt is
                        // always written.
                        put("expires_at", memory.expiresAt)
                        put("enabled", memory.enabled)
                        put("hit_count", memory.hitCount)
                    })
                }
            })
            put("similar_memories", buildJsonArray {
                similar.memories.forEach { memory ->
                    add(buildJsonObject {
                        // The id, source, reason, timestamps, enabled flag and hit count all come
                        // from exactOrigin. Only the hash, fingerprint and review version come
                        // from features.
                        put("id", memory.exactOrigin.id)
                        put("source", memory.exactOrigin.source.name)
                        memory.exactOrigin.sourceId?.let { put("source_id", it) }
                        memory.exactOrigin.sourceVersion?.let { put("source_version", it) }
                        put("reason", memory.exactOrigin.reason)
                        // toString stores the hash as a JSON string rather than a JSON number.
                        put("cosmetic_hash", memory.features.cosmeticHash.toString())
                        put("device_bound_protected_fingerprint", memory.features.protectedFingerprint)
                        put("review_version", memory.features.reviewVersion)
                        put("created_at", memory.exactOrigin.createdAt)
                        put("expires_at", memory.exactOrigin.expiresAt)
                        put("enabled", memory.exactOrigin.enabled)
                        put("hit_count", memory.exactOrigin.hitCount)
                    })
                }
            })
        }
        return json.toString().toByteArray(Charsets.UTF_8)
    }
}
