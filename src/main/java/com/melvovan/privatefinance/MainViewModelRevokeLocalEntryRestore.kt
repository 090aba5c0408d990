/*
 * Restores an entry by id inside the ledger's book access block.
 */
package com.melvovan.privatefinance

internal fun revokeLocalEntryRestore(model: MainViewModel, id: String) {
    model.services.ledger.withBook { it.restoreEntry(id) }
}
