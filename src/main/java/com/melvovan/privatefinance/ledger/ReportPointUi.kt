/*
 * One report point: short and full labels, with income and expense as floats and as text.
 */
package com.melvovan.privatefinance.ledger

data class ReportPointUi(
    val label: String,
    val fullLabel: String,
    val income: Float,
    val expense: Float,
    val incomeText: String,
    val expenseText: String,
)
