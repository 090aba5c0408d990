/*
 * Pairs the router's chosen next action with a reason for it.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionDecision(
    val action: RecognitionNextAction,
    val reason: String
)
