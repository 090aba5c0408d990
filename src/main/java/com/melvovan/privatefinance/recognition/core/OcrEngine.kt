/*
 * Contract for OCR engines: a version string plus suspending recognition of an image reference.
 */
package com.melvovan.privatefinance.recognition.core

/**
 * OCR 引擎的统一抽象。
 */
interface OcrEngine {
    val version: String
    suspend fun recognize(imageRef: String): OcrResult
}
