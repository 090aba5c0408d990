/*
 * Steps a recognition pass moves through, from raw input to completion; the router checks for the
 * two model steps.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionStage {
    Input,
    Ocr,
    Rules,
    TextModel,
    VisionModel,
    Complete,
}
