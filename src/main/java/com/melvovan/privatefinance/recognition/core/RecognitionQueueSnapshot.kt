/*
 * A point-in-time view of a queue: whether it accepts work, its running task key, and its counts.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionQueueSnapshot(
    val accepting: Boolean,
    val running: RecognitionTaskKey?,
    val waiting: Int,
    val finished: Int = 0,
)
