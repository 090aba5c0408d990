/*
 * Describes one ledger entry together with its postings; counterparty, category, the draft,
 * external and amended ids, and the fx rate, provider and time are nullable.
 */
package com.melvovan.privatefinance.ledger

data class ExpandedEntry(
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
    val amendsEntryId: String?,
    val postings: List<ExpandedPosting>,
)
