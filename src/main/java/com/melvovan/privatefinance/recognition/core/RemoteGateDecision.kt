/*
 * Pairs whether a remote request may proceed with the reason for that outcome.
 */
package com.melvovan.privatefinance.recognition.core

data class RemoteGateDecision(
    val allowed: Boolean,
    val reason: RemoteGateReason,
)
