/*
 * Carries one ledger draft's fields as an immutable value with no logic of its own.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal

/**
 * Only the first six properties are required; all others default to null. Generated equality
 * compares BigDecimal by scale, so amounts 1.0 and 1.00 make unequal drafts.
 */
data class DraftInput(
    val id: String,
    val fingerprint: String,
    val occurredAt: Long,
    val transactionType: String,
    val amount: BigDecimal,
    val currency: String,
    val reportingAmount: BigDecimal? = null,
    val fxRate: String? = null,
    val fxProvider: String? = null,
    val fxRatedAt: Long? = null,
    val fee: BigDecimal? = null,
    val sourceAccountId: String? = null,
    val destinationAccountId: String? = null,
    val category: String? = null,
    val counterparty: String? = null,
    val description: String? = null,
    val externalId: String? = null,
    val amendsEntryId: String? = null,
    val sourceEventKey: String? = null,
    val sourceEventRevision: Long? = null,
    val sourceEventInstanceId: String? = null,
    val sourceEventCandidateId: String? = null,
)
