/*
 * Switches that decide whether experimental recognition, and its text and vision model steps, may
 * run.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionPolicy(
    val experimentEnabled: Boolean = false,
    val textModelEnabled: Boolean = false,
    val visionModelEnabled: Boolean = false,
)
