package com.melvovan.privatefinance

internal fun MainViewModel.syncNow() {
    // The upload runs inside withBook and receives the book it provides.
    services.ledger.withBook { services.backup.upload(it) }
}
