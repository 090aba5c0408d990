/*
 * Extracted transaction fields, all null or Unknown by default; a null transactionSucceeded leaves
 * success undetermined.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionFields(
    val amount: String? = null,
    val currency: String? = null,
    val direction: TransactionDirection = TransactionDirection.Unknown,
    val counterparty: String? = null,
    val transactionSucceeded: Boolean? = null
)
