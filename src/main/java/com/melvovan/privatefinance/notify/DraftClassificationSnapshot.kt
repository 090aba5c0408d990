/*
 * Pairs a draft input with its status and whether it was edited.
 */
package com.melvovan.privatefinance.notify

import com.melvovan.privatefinance.ledger.DraftInput

data class DraftClassificationSnapshot(val input: DraftInput, val status: String, val edited: Boolean)
