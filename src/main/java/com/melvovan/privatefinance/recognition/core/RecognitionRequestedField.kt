/*
 * Transaction fields a recognition request can ask for, from amount to transaction time.
 */
package com.melvovan.privatefinance.recognition.core

enum class RecognitionRequestedField {
    Amount,
    Currency,
    Direction,
    Counterparty,
    TransactionSucceeded,
    Category,
    Account,
    TransactionTime,
}
