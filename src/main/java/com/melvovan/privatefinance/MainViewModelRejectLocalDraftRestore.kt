/*
 * Restores a draft by id inside the ledger's book access block.
 */
package com.melvovan.privatefinance

internal fun rejectLocalDraftRestore(model: MainViewModel, id: String) {
    model.services.ledger.withBook { it.restoreDraft(id) }
}
