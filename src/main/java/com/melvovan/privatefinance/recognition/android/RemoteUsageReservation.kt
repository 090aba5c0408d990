/*
 * Pairs a RemoteGateDecision with a RemoteBudgetUsage so both travel as one value compared by
 * content.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemoteGateDecision

public data class RemoteUsageReservation(
    val decision: RemoteGateDecision,
    val usage: RemoteBudgetUsage,
)
