/*
 * Replays a recorded recognition input through text extraction, the rule engine and the router,
 * and returns a trace of every stage. Image input is OCR'd first, and an OCR failure becomes an
 * Unknown result at the Ocr stage. Accessibility-page text skips OCR and is wrapped as one
 * evidence block. Both paths put source blocks ahead of rule evidence and end with
 * RecognitionRouter.decide.
 */
package com.melvovan.privatefinance.recognition.core

import java.util.concurrent.CancellationException

class RecognitionCoordinator(
    private val ocrEngine: OcrEngine
) {
    suspend fun replayImage(
        input: RecognitionInput,
        policy: RecognitionPolicy
    ): RecognitionTrace {
        require(input.source == RecognitionSource.SelectedImage && input.imageRef != null)
        val ocr = try {
            ocrEngine.recognize(input.imageRef)
        } catch (error: Exception) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being recorded as
            // an OCR failure. Other exceptions become an OcrResult carrying their message or a
            // fallback text.
            if (error is CancellationException) throw error
            OcrResult("", emptyList(), error.message ?: "OCR 失败")
        }
        val result = if (ocr.error == null) {
            BasicFinanceRuleEngine.interpret(ocr.text).let { it.copy(evidence = (ocr.blocks + it.evidence).distinct()) }
        } else {
            RecognitionResult(
                RecognitionVerdict.Unknown,
                missing = listOf("OCR 结果：${ocr.error}"),
                stage = RecognitionStage.Ocr,
                engineVersion = ocrEngine.version
            )
        }
        val decision = RecognitionRouter.decide(input, result, policy)
        return RecognitionTrace(input, ocr, result, decision)
    }

    fun replayStructuredText(
        input: RecognitionInput,
        policy: RecognitionPolicy
    ): RecognitionTrace {
        require(input.source == RecognitionSource.AccessibilityPage)
        require(input.imageRef == null)
        // Blank text yields no blocks; otherwise one block spans the whole text, from 0 to its
        // length.
        val blocks = input.structuredText
            .takeIf { it.isNotBlank() }
            ?.let { listOf(TextEvidence(it, 0, it.length)) }
            .orEmpty()
        val ocr = OcrResult(input.structuredText, blocks)
        val result = BasicFinanceRuleEngine.interpret(input.structuredText)
            .let { it.copy(evidence = (blocks + it.evidence).distinct()) }
        val localPolicy = policy.copy(textModelEnabled = false, visionModelEnabled = false)
        return RecognitionTrace(
            input = input,
            ocr = ocr,
            result = result,
            decision = RecognitionRouter.decide(input, result, localPolicy)
        )
    }
}
