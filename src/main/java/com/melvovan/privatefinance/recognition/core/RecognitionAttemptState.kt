/*
 * Lists the four states a recognition attempt can end in.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionAttemptState {
    Executed,
    Skipped,
    Denied,
    Failed
}
