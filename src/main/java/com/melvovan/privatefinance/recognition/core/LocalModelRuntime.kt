package com.melvovan.privatefinance.recognition.core

import java.nio.file.Path

/**
 * A model runtime that runs on the device.
 */
interface LocalModelRuntime {
    /** Stable model identity. */
    val runtimeId: String
    /** Semantic version of the runtime. */
    val runtimeVersion: String?
    /** Returns true only if the model can be used on this device. */
    fun isAvailable(): Boolean
    /** Modalities this runtime implements. Empty by default. */
    val supportedModalities: Set<LocalModelUse>
        get() = emptySet()
    /** Verify and load a manifest-selected model. */
    fun load(directory: Path, manifest: LocalModelManifest, cancellation: LocalModelCancellation): Boolean
    /** Load a weight pack; unsupported by default. */
    fun load(directory: Path, manifest: WeightPackManifest, cancellation: LocalModelCancellation): Boolean = false
    fun unload()
    /** Default stop for a single call falls back to stopping the whole runtime. */
    fun cancel(cancellation: LocalModelCancellation) { cancel() }
    /**
     * Stopping falls back to unload, so a runtime that does not override cancel(cancellation)
     * unloads the whole model to stop one call.
     */
    fun cancel() = unload()
    /** Load state; the default reports not loaded, so callers must load before use. */
    val isLoaded: Boolean get() = false
    /** Run inference. Throws on any model error. */
    fun interpret(input: RecognitionInput, current: RecognitionResult, cancellation: LocalModelCancellation): RecognitionResult

    /** Reports vision-specific progress through [onStage]; the default ignores stages. */
    fun interpretWithStatus(input: RecognitionInput, current: RecognitionResult, cancellation: LocalModelCancellation, onStage: (LocalVisionRunStage) -> Unit): RecognitionResult = interpret(input, current, cancellation)

    /** Optional N-best results; the default returns the single [interpret] result. */
    fun interpretCandidates(input: RecognitionInput, current: RecognitionResult, cancellation: LocalModelCancellation): List<RecognitionResult> =
        listOf(interpret(input, current, cancellation))

    /** Optional category assistance. A null result means the backend gave no answer. */
    fun classifyCategory(input: RecognitionInput, current: RecognitionResult, allowedCategories: Set<String>, cancellation: LocalModelCancellation): String? = null
}

/** Picks vision when supported and an image is present, otherwise text when supported and non-blank. */
internal fun planLocalModality(input: RecognitionInput, capability: Set<LocalModelUse>): LocalModelUse? = when {
    // Vision wins whenever an image is present, even if text is also non-blank; the image
    // reference is only checked for null.
    LocalModelUse.Vision in capability && input.imageRef != null -> LocalModelUse.Vision
    // Whitespace-only text counts as blank, so it yields null unless vision applies.
    LocalModelUse.Text in capability && input.structuredText.isNotBlank() -> LocalModelUse.Text
    else -> null
}
