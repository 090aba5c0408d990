/*
 * Restores the backup into the book that the ledger's withBook provides.
 */
package com.melvovan.privatefinance

internal fun restoreNowBackup(model: MainViewModel) {
    model.services.ledger.withBook { model.services.backup.restore(it) }
}
