/*
 * Holds one posted ledger record as a value with read-only properties: its identifiers, timing,
 * optional exchange-rate details, event sequence numbers and its expanded postings.
 */
package com.melvovan.privatefinance.ledger

/**
 * As a data class, equality and hashing compare every property, including the postings list.
 * Omitting confirmation gives LegacyUnknown, and omitting ruleProvenance or revokedByEventSeq
 * gives null.
 */
data class PostedEntry(
    val id: String,
    val occurredAt: Long,
    val transactionType: String,
    val description: String,
    val counterparty: String?,
    val category: String?,
    val draftId: String?,
    val externalId: String?,
    val fingerprint: String,
    val fxRate: String?,
    val fxProvider: String?,
    val fxRatedAt: Long?,
    val eventSeq: Long,
    val amendsEntryId: String?,
    val confirmation: ConfirmationSource = ConfirmationSource.LegacyUnknown,
    val ruleProvenance: RuleProvenance? = null,
    val revokedByEventSeq: Long? = null,
    val postings: List<ExpandedPosting>,
)
