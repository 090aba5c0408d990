/*
 * Recognized text with its evidence blocks; error stays null unless set.
 */
package com.melvovan.privatefinance.recognition.core

data class OcrResult(
    val text: String,
    val blocks: List<TextEvidence>,
    val error: String? = null
)
