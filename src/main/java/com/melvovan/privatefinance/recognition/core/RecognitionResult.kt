/*
 * Output of one recognition pass: the verdict, extracted fields, supporting text evidence,
 * conflicts, missing items, and the stage and engine version that produced it.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionResult(
    val verdict: RecognitionVerdict,
    val fields: RecognitionFields = RecognitionFields(),
    val evidence: List<TextEvidence> = emptyList(),
    val conflicts: List<String> = emptyList(),
    val missing: List<String> = emptyList(),
    val stage: RecognitionStage,
    val engineVersion: String,
) {
    /**
     * True only for a Financial verdict with no conflicts, an amount, a currency, a known
     * direction and a confirmed successful transaction; a null transactionSucceeded counts as
     * false.
     */
    val completeFinancial: Boolean
        get() = verdict == RecognitionVerdict.Financial &&
            conflicts.isEmpty() &&
            fields.amount != null &&
            fields.currency != null &&
            fields.direction != TransactionDirection.Unknown &&
            fields.transactionSucceeded == true
}
