/*
 * Holds one report category's name, float amount, display text and percent value.
 */
package com.melvovan.privatefinance.ledger

data class ReportCategoryUi(
    val name: String,
    val amount: Float,
    val amountText: String,
    val percent: Float,
)
