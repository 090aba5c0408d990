/*
 * Runs the local model runtime on one input, passing in the current result and the cancellation
 * handle, and returns whatever result the runtime produces.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.core.LocalModelCancellation
import com.melvovan.privatefinance.recognition.core.LocalModelRuntime
import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage
import com.melvovan.privatefinance.recognition.core.RecognitionInput
import com.melvovan.privatefinance.recognition.core.RecognitionResult
import kotlin.jvm.internal.Ref

/**
 * Each stage the runtime reports goes through a reporter bound to this revision and the shared
 * stage holder, so each report stays tied to the run that produced it.
 */
internal fun localVisionReplayResult(
    runtime: LocalModelRuntime,
    modelInput: RecognitionInput,
    current: RecognitionResult,
    cancellation: LocalModelCancellation,
    stage: Ref.ObjectRef<LocalVisionRunStage?>,
    onDeviceExperiment: Boolean,
    model: MainViewModel,
    revision: Long
): RecognitionResult =
    runtime.interpretWithStatus(
        modelInput,
        current,
        cancellation,
        localVisionStageReporter(stage, onDeviceExperiment, model, revision)
    )
