/*
 * States a queued recognition task can be in: waiting, running or finished.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionQueueTaskState {
    Waiting,
    Running,
    Finished,
}
