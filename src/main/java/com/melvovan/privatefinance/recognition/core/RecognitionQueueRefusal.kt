/*
 * Reasons a recognition queue can refuse a task, carried by the Refused outcome.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionQueueRefusal {
    Duplicate,
    Superseded,
    BacklogFull,
    Stopped,
}
