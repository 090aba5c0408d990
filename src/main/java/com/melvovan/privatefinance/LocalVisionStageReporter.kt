/*
 * Wraps the replay stage call in a one-argument callback that is bound to the shared stage holder,
 * experiment flag, view model and revision.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage
import kotlin.jvm.internal.Ref

internal fun localVisionStageReporter(
    stage: Ref.ObjectRef<LocalVisionRunStage?>,
    onDeviceExperiment: Boolean,
    model: MainViewModel,
    revision: Long
): (LocalVisionRunStage) -> Unit =
    { next -> runLocalVisionReplayReportStage(stage, onDeviceExperiment, model, revision, next) }
