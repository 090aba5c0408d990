/*
 * Picks the next recognition step from an input, its result and the policy, checking cases in a
 * fixed order: error, non-financial, complete fields, the experiment switch, the text model, the
 * vision model, and finally a request for more input.
 */
package com.melvovan.privatefinance.recognition.core

object RecognitionRouter {
    fun decide(
        input: RecognitionInput,
        result: RecognitionResult,
        policy: RecognitionPolicy,
    ): RecognitionDecision {
        if (result.verdict == RecognitionVerdict.Error) {
            return RecognitionDecision(RecognitionNextAction.StopError, "识别过程出错")
        }
        if (result.verdict == RecognitionVerdict.NonFinancial) {
            return RecognitionDecision(RecognitionNextAction.StopNonFinancial, "已确认不是记账场景")
        }
        // A complete result finishes here even when the experiment is off, because this check
        // comes before the policy check.
        if (result.completeFinancial) {
            return RecognitionDecision(RecognitionNextAction.CompletePendingReview, "字段完整，等待核对")
        }
        if (!policy.experimentEnabled) {
            return RecognitionDecision(RecognitionNextAction.NeedMoreInput, "实验识别已关闭")
        }

        // Only evidence not tied to a field counts as leftover text a model could read, and blank
        // text is ignored.
        val usefulText = result.evidence.any { evidence -> evidence.field == null && evidence.text.isNotBlank() }
        // Stages act as a ladder: a VisionModel result also counts as having tried the text model,
        // so it never goes back to that step.
        val textAlreadyTried = result.stage == RecognitionStage.TextModel || result.stage == RecognitionStage.VisionModel
        val visionAlreadyTried = result.stage == RecognitionStage.VisionModel

        if (usefulText && policy.textModelEnabled && !textAlreadyTried) {
            return RecognitionDecision(
                action = RecognitionNextAction.NeedTextModel,
                reason = "规则字段不完整，需要文本模型",
            )
        }
        // Vision comes after text, so a Rules-stage result with useful text and both models
        // enabled asks for the text model first, and a TextModel-stage result then moves on to
        // vision.
        if (input.imageRef != null && policy.visionModelEnabled && !visionAlreadyTried) {
            return RecognitionDecision(
                action = RecognitionNextAction.NeedVisionModel,
                reason = "图片仍有未识别信息，需要视觉模型",
            )
        }
        // The reason uses the first matching case: leftover text, then no image, otherwise an
        // image whose text gave nothing.
        return RecognitionDecision(
            action = RecognitionNextAction.NeedMoreInput,
            reason = when {
                usefulText -> "已识别文字，但当前没有可用的下一层模型"
                input.imageRef == null -> "没有可继续分析的图片"
                else -> "OCR 没有有效信息，视觉模型尚未开启"
            },
        )
    }
}
