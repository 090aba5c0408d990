/*
 * The result of a remote OCR attempt: success carries the OCR result and budget usage, blocked
 * carries only the gate reason, and failure carries a message plus the usage spent.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.OcrResult
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemoteGateReason

sealed interface RemoteOcrOutcome {
    data class Success(
        val ocr: OcrResult,
        val usage: RemoteBudgetUsage,
    ) : RemoteOcrOutcome

    data class Blocked(val reason: RemoteGateReason) : RemoteOcrOutcome

    data class Failed(
        val message: String,
        val usage: RemoteBudgetUsage,
    ) : RemoteOcrOutcome
}
