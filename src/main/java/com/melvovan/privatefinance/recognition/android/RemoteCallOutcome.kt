/*
 * Models the three results of a remote call: success with the response and budget usage, a gate
 * block with its reason, or a failure with a message and usage.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage
import com.melvovan.privatefinance.recognition.core.RemoteGateReason
import com.melvovan.privatefinance.recognition.core.RemoteResponseContext

sealed interface RemoteCallOutcome {
    data class Success(
        val response: RemoteResponseContext,
        val usage: RemoteBudgetUsage,
    ) : RemoteCallOutcome

    /**
     * Blocked carries no usage, so a gate refusal reports no budget spent.
     */
    data class Blocked(val reason: RemoteGateReason) : RemoteCallOutcome

    data class Failed(
        val message: String,
        val usage: RemoteBudgetUsage,
    ) : RemoteCallOutcome
}
