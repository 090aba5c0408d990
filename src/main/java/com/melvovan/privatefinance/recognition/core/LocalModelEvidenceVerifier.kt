/*
 * Checks whether runtime output evidence agrees with the recognition input.
 */
package com.melvovan.privatefinance.recognition.core

/** 校验运行时输出的证据是否与识别输入相符。 */
fun interface LocalModelEvidenceVerifier {
    fun verify(input: RecognitionInput, result: RecognitionResult): Boolean
}
