package com.melvovan.privatefinance.recognition.android

import android.content.Context
import com.melvovan.privatefinance.recognition.core.OcrEngine

/** What a build offers for local OCR. */
interface OcrProviderContract {
    val available: Boolean
    fun create(context: Context): OcrEngine
}
