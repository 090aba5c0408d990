/*
 * Pairs where an executor runs with the input kind it handles.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionExecutorCapability(
    val location: RecognitionExecutorLocation,
    val modality: RecognitionExecutorModality
)
