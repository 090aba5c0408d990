/*
 * Holds one account's fields; by default it is unarchived, has sort order 100, and has no key or
 * institution.
 */
package com.melvovan.privatefinance.ledger

data class AccountSnapshot(
    val id: String,
    val name: String,
    val kind: String,
    val currency: String,
    val deterministicKey: String? = null,
    val institution: String? = null,
    val isArchived: Boolean = false,
    val sortOrder: Int = 100,
)
