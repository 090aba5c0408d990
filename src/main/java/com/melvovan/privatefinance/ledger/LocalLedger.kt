package com.melvovan.privatefinance.ledger

import java.security.MessageDigest

object LocalLedger {
    /**
     * A deterministic hash of the raw source strings, so the same record imported twice gets the
     * same fingerprint. Fields are length-prefixed, so shifting text between them changes the hash.
     */
    fun fingerprint(
        occurredAt: String,
        amount: String,
        currency: String,
        counterparty: String?,
        externalId: String?,
        sourceAccountId: String,
    ): String {
        val raw = listOf(occurredAt, amount, currency, counterparty.orEmpty(), externalId.orEmpty(), sourceAccountId)
            .joinToString("") { "${it.length}:$it" }
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
