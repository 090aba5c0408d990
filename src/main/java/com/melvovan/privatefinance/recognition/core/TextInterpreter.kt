/*
 * Contract for a step that refines a recognition result from input.
 */
package com.melvovan.privatefinance.recognition.core

interface TextInterpreter {
    suspend fun interpret(input: RecognitionInput, current: RecognitionResult): RecognitionResult
}
