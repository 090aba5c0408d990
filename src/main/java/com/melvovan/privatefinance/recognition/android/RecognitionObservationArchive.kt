/*
 * Keeps recognition observations in a RecognitionObservationStore and mirrors them as one JSON
 * string under a single key, using the supplied getter and setter. On construction the saved list
 * is decoded, mapped from DTOs to domain objects and restored into the store. After that, record
 * and clear write the whole snapshot back, while the read methods only delegate to the store and
 * never touch storage.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.ObservedFieldComparison
import com.melvovan.privatefinance.recognition.core.RecognitionObservation
import com.melvovan.privatefinance.recognition.core.RecognitionObservationStore
import com.melvovan.privatefinance.security.SecureSettings
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RecognitionObservationArchive(
    private val getValue: (String) -> String?,
    private val putValue: (String, String) -> Unit,
    private val store: RecognitionObservationStore = RecognitionObservationStore(),
) {
    /**
     * ignoreUnknownKeys lets entries carrying fields this DTO lacks still decode, and
     * encodeDefaults writes default-valued properties so every stored entry holds all fields.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Initializers run in declaration order, so json must stay above this block or read would use
     * it before it exists.
     */
    init {
        store.restore(read())
    }

    constructor(settings: SecureSettings) : this(settings::get, settings::put)

    fun record(observation: RecognitionObservation): Boolean {
        val changed = store.record(observation)
        // When the store reports no change, nothing is written to storage.
        if (changed) persist()
        return changed
    }

    fun observations(): List<RecognitionObservation> = store.observations()
    fun differing(): List<RecognitionObservation> = store.differing()
    fun size(): Int = store.size()
    fun droppedCount(): Long = store.droppedCount()

    fun clear() {
        store.clear()
        // Persisting the empty snapshot stores "[]" rather than removing the key, so the cleared
        // state survives a restart.
        persist()
    }

    private fun read(): List<RecognitionObservation> {
        // A missing key means nothing was saved yet, which yields an empty archive.
        val encoded = getValue(KEY) ?: return emptyList()
        // Stored data that cannot be decoded is treated as an empty archive.
        val dtos = runCatching {
            json.decodeFromString(ListSerializer(ObservationDto.serializer()), encoded)
        }.getOrDefault(emptyList())
        return dtos.map {
            RecognitionObservation(
                eventKey = it.eventKey,
                source = it.source,
                at = it.at,
                digest = it.digest,
                comparisons = it.comparisons.map { comparison ->
                    ObservedFieldComparison(
                        field = comparison.field,
                        ruleValue = comparison.ruleValue,
                        modelValue = comparison.modelValue,
                    )
                },
                modelAvailable = it.modelAvailable,
            )
        }
    }

    private fun persist() {
        val dtos = store.snapshot().map {
            ObservationDto(
                eventKey = it.eventKey,
                source = it.source,
                at = it.at,
                digest = it.digest,
                modelAvailable = it.modelAvailable,
                comparisons = it.comparisons.map { comparison ->
                    ComparisonDto(
                        field = comparison.field,
                        ruleValue = comparison.ruleValue,
                        modelValue = comparison.modelValue,
                    )
                },
            )
        }
        // Each write replaces the full list under the one key, so its cost grows with the store's
        // size.
        putValue(KEY, json.encodeToString(ListSerializer(ObservationDto.serializer()), dtos))
    }

    companion object {
        private const val KEY = "recognition_observations_v1"
    }
}
