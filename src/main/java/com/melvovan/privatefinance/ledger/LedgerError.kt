/*
 * Declares the error type for rejected ledger input or state.
 */
package com.melvovan.privatefinance.ledger

class LedgerError(message: String) : IllegalArgumentException(message)
