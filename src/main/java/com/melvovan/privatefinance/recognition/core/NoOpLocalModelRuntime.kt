package com.melvovan.privatefinance.recognition.core

import java.nio.file.Path

/** The plain build's runtime: no on-device model, nothing loads and nothing is interpreted. */
object NoOpLocalModelRuntime : LocalModelRuntime {
    override val runtimeId: String = "none"
    override val runtimeVersion: String? = null
    override fun isAvailable(): Boolean = false
    override fun load(directory: Path, manifest: LocalModelManifest, cancellation: LocalModelCancellation): Boolean = false
    override fun unload() = Unit
    override fun interpret(input: RecognitionInput, current: RecognitionResult, cancellation: LocalModelCancellation): RecognitionResult =
        throw IllegalStateException("普通版不包含端侧模型运行库和权重")
}
