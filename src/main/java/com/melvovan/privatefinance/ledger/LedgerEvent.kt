package com.melvovan.privatefinance.ledger

import kotlinx.serialization.json.JsonObject

/** A single entry of the ledger event log, ordered by seq. */
data class LedgerEvent(
    val seq: Long,
    val id: String,
    val device: String,
    val at: String,
    val kind: String,
    val fingerprint: String,
    val payload: JsonObject,
)
