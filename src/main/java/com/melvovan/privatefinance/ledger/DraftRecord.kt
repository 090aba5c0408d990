/*
 * Pairs a draft's input with its status and source; edited defaults to false.
 */
package com.melvovan.privatefinance.ledger

data class DraftRecord(
    val input: DraftInput,
    val status: String,
    val source: String,
    val edited: Boolean = false,
)
