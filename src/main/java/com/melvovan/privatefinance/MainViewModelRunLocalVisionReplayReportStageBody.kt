/*
 * Replaces the replay stage only while the revision still matches the view model's current one and
 * the replay is an on-device experiment.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.core.LocalVisionRunStage

internal fun runLocalVisionReplayReportStageBody(
    revision: Long,
    model: MainViewModel,
    next: LocalVisionRunStage
) {
    // A mismatched revision means a newer recognition has started, so reports from an older run
    // are dropped.
    if (revision == model.recognitionRevision && model.recognitionReplay.value.onDeviceExperiment) {
        model.recognitionReplay.value = model.recognitionReplay.value.copy(stage = next)
    }
}
