/*
 * Money movement kinds; the text-model verifier rejects any value but Unknown.
 */
package com.melvovan.privatefinance.recognition.core

enum class TransactionDirection {
    Expense,
    Income,
    Transfer,
    Refund,
    Unknown
}
