package com.melvovan.privatefinance.quick

/** The structured fields of a quick or notification entry, before it becomes a DraftInput. */
data class QuickDraft(
    val occurred_at: String,
    val transaction_type: String,
    val amount: String,
    val currency: String,
    val counterparty: String? = null,
    val category: String? = null,
    val description: String? = null,
    val external_id: String? = null,
)
