/*
 * Income and expense as BigDecimal; savingsRate may be null; categories pair strings with amounts.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal

data class PeriodReport(
    val income: BigDecimal,
    val expense: BigDecimal,
    val savingsRate: BigDecimal?,
    val categories: List<Pair<String, BigDecimal>>
)
