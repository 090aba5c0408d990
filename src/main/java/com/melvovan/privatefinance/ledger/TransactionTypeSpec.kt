package com.melvovan.privatefinance.ledger

/**
 * A transaction type: the input fields it requires and the legs it expands into. [code] keys
 * LedgerBook.types; [label] names the type when an entry has no description.
 */
data class TransactionTypeSpec(
    val code: String,
    val label: String,
    val group: String,
    val requiredFields: List<String>,
    val legs: List<TemplateLeg>,
    val effect: String = "none",
    val bundled: Boolean = false,
    val displayOrder: Int = 100,
)
