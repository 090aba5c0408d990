package com.melvovan.privatefinance.ledger

/** A single row of account-list UI state. */
data class AccountRowUi(val id: String, val name: String, val native: String, val reporting: String, val kind: String)
