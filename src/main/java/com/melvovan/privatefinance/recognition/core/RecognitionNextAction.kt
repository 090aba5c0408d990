/*
 * Lists six possible next steps after recognition, from pending review to stopping.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionNextAction {
    CompletePendingReview,
    NeedTextModel,
    NeedVisionModel,
    NeedMoreInput,
    StopNonFinancial,
    StopError,
}
