/*
 * Either the value produced by queued work or the refusal reason; Refused fits any T through
 * Nothing.
 */
package com.melvovan.privatefinance.recognition.core

sealed interface RecognitionQueueOutcome<out T> {
    data class Executed<T>(val value: T) : RecognitionQueueOutcome<T>

    data class Refused(val reason: RecognitionQueueRefusal) : RecognitionQueueOutcome<Nothing>
}
