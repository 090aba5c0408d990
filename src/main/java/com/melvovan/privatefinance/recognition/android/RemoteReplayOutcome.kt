/*
 * Holds what a remote replay produced: the remote results and messages, the budget usage
 * afterwards, and the final text and result, the last of which must always be supplied.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.RecognitionResult
import com.melvovan.privatefinance.recognition.core.RemoteBudgetUsage

data class RemoteReplayOutcome(
    val remoteResults: List<RecognitionResult> = emptyList(),
    val remoteMessages: List<String> = emptyList(),
    val remoteUsage: RemoteBudgetUsage,
    val finalText: String = "",
    val finalResult: RecognitionResult,
)
