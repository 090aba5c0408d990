/*
 * Carries one proposed transaction as an immutable data class value, with structural equality and
 * copy.
 */
package com.melvovan.privatefinance.notify

import com.melvovan.privatefinance.recognition.core.RecognitionCandidateCurrency

/**
 * Omitted fields default to Unknown currency, null success, no conflicts, empty identifiers and
 * revision zero.
 */
data class ModelProposal(
    val source: String,
    val at: Long,
    val amount: String,
    val direction: String,
    val counterparty: String?,
    val digest: String,
    val currencyKind: RecognitionCandidateCurrency = RecognitionCandidateCurrency.Unknown,
    val transactionSucceeded: Boolean? = null,
    val conflicts: List<String> = emptyList(),
    val candidateId: String = "",
    val eventKey: String = "",
    val eventRevision: Long = 0L,
    val eventInstanceId: String = "",
)
