package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage
import kotlin.jvm.internal.Ref

/** Keeps the latest stage of this run, then reports it to the replay state. */
internal fun runLocalVisionReplayReportStage(
    stage: Ref.ObjectRef<LocalVisionRunStage?>,
    onDeviceExperiment: Boolean,
    model: MainViewModel,
    revision: Long,
    next: LocalVisionRunStage,
) {
    stage.element = next
    if (onDeviceExperiment) runLocalVisionReplayReportStageBody(revision, model, next)
}
