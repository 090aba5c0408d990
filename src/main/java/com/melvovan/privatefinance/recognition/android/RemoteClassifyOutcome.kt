/*
 * Models the three ways a remote classification can end: a category with the request identity and
 * its budget usage, a refusal with a gate reason, or a failure message with usage.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemoteGateReason

sealed interface RemoteClassifyOutcome {
    data class Success(
        val requestId: String,
        val inputId: String,
        val inputRevision: Long,
        val authorizationGeneration: Long,
        val category: String,
        val usage: RemoteBudgetUsage,
    ) : RemoteClassifyOutcome

    /**
     * Carries only the gate reason, with no budget usage, unlike the other two outcomes.
     */
    data class Blocked(
        val reason: RemoteGateReason,
    ) : RemoteClassifyOutcome

    data class Failed(
        val message: String,
        val usage: RemoteBudgetUsage,
    ) : RemoteClassifyOutcome
}
