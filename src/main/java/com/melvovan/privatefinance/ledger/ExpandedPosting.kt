/*
 * Records one posting as an account snapshot, a BigDecimal amount with its currency, a reporting
 * amount, and an optional memo that defaults to null.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal

data class ExpandedPosting(
    val account: AccountSnapshot,
    val amount: BigDecimal,
    val currency: String,
    val reportingAmount: BigDecimal,
    val memo: String? = null,
)
