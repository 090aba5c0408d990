/*
 * Remaining, daily and detail values, each held only as a String.
 */
package com.melvovan.privatefinance.ledger

data class PlanSnapshot(
    val remaining: String,
    val daily: String,
    val detail: String
)
