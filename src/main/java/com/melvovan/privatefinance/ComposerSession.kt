/*
 * Immutable snapshot of the transaction composer's fields, with default categories and a zero day
 * offset.
 */
package com.melvovan.privatefinance

data class ComposerSession(
    val isOpen: Boolean = false,
    val text: String = "",
    val income: Boolean = false,
    val autoVoicePending: Boolean = false,
    val amount: String = "",
    val category: String = "餐饮",
    val accountId: String = "",
    val transfer: Boolean = false,
    val destinationAccountId: String = "",
    val dayOffset: Int = 0,
)
