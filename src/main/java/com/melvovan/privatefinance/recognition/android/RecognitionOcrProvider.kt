/*
 * Supplies an OCR provider that reports itself unavailable. Its engine never reads the image: each
 * recognize call returns empty text and no blocks, with a fixed error message.
 */
package com.melvovan.privatefinance.recognition.android

import android.content.Context
import com.melvovan.privatefinance.recognition.core.OcrEngine
import com.melvovan.privatefinance.recognition.core.OcrResult

object RecognitionOcrProvider : OcrProviderContract {
    /**
     * Callers can check this flag and skip create entirely.
     */
    override val available: Boolean = false

    override fun create(context: Context): OcrEngine =
        object : OcrEngine {
            override val version: String = "not-in-standard-build"

            override suspend fun recognize(imageRef: String): OcrResult =
                OcrResult(
                    text = "",
                    blocks = emptyList(),
                    error = "普通版未包含本地 OCR",
                )
        }
}
