/*
 * Holds one ledger row as display-ready strings; occurredAt defaults to 0 and expenseByCategory to
 * an empty map when the caller omits them.
 */
package com.melvovan.privatefinance.ledger

data class EntryRowUi(
    val id: String,
    val title: String,
    val amount: String,
    val whenText: String,
    val dayText: String,
    val signedAmount: String,
    val accountName: String,
    val occurredAt: Long = 0L,
    val expenseByCategory: Map<String, String> = emptyMap(),
    val legs: List<String>,
)
