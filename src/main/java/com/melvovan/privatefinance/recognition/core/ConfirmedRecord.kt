/*
 * Immutable record with a required key, its body text, optional parsed fields and a "legacy"
 * default scope.
 */
package com.melvovan.privatefinance.recognition.core

data class ConfirmedRecord(
    val recordKey: String,
    val body: String,
    val amount: String? = null,
    val counterparty: String? = null,
    val direction: String? = null,
    val confirmedCategory: String? = null,
    val scopeKey: String = "legacy",
) {
    init {
        // Construction throws IllegalArgumentException when recordKey is empty or whitespace only.
        require(recordKey.isNotBlank()) { "记录标识不能为空" }
    }
}
