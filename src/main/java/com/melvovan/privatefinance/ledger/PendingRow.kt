/*
 * Read-only pending row; amount stays text, and omitted account and category labels fall back to
 * fixed defaults.
 */
package com.melvovan.privatefinance.ledger

data class PendingRow(
    val id: String,
    val title: String,
    val amount: String,
    val source: String,
    val legs: List<String>,
    val balanced: Boolean,
    val accountLabel: String = "账户待核对",
    val categoryLabel: String = "分类待补充",
    val dateLabel: String = "",
    val duplicateEntryId: String? = null
)
