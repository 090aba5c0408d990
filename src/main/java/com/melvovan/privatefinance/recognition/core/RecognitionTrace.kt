/*
 * Bundles one recognition's input, OCR output, result and final decision into a single record.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionTrace(
    val input: RecognitionInput,
    val ocr: OcrResult,
    val result: RecognitionResult,
    val decision: RecognitionDecision,
)
