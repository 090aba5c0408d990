/*
 * Contract for a vision step that refines the current recognition result.
 */
package com.melvovan.privatefinance.recognition.core

interface VisionInterpreter {
    suspend fun interpret(input: RecognitionInput, current: RecognitionResult): RecognitionResult
}
