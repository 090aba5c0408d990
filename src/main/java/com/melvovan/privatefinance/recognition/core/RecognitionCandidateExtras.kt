/*
 * Optional details beside a result; every field defaults to null or Unknown.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionCandidateExtras(
    val categoryId: String? = null,
    val accountId: String? = null,
    val transactionTimeMillis: Long? = null,
    val currency: RecognitionCandidateCurrency = RecognitionCandidateCurrency.Unknown
)
