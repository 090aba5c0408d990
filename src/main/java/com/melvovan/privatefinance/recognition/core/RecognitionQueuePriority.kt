/*
 * Queue priority levels, each carrying a rank: Foreground is 1 and Background is 0.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionQueuePriority(val rank: Int) {
    Foreground(1),
    Background(0),
}
