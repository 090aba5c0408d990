/*
 * Converts ledger events to and from one-line JSON objects. encode writes all seven fields as one
 * object string. decode parses a line back, requiring seq, id, at, kind and payload, and fills
 * device and fingerprint with empty strings when they are absent or JSON null.
 */
package com.melvovan.privatefinance.ledger

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** JSONL wire format for ledger events. */
object LedgerEventCodec {
    /**
     * Keys that decode does not read are skipped rather than rejected.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(event: LedgerEvent): String =
        buildJsonObject {
            put("seq", event.seq)
            put("id", event.id)
            put("device", event.device)
            put("at", event.at)
            put("kind", event.kind)
            put("fingerprint", event.fingerprint)
            put("payload", event.payload)
        }.toString()

    fun decode(line: String): LedgerEvent {
        val obj = json.parseToJsonElement(line).jsonObject
        // A missing required key makes getValue throw NoSuchElementException; a seq whose content
        // is not a whole number throws IllegalStateException.
        return LedgerEvent(
            seq = obj.getValue("seq").jsonPrimitive.longOrNull ?: throw IllegalStateException("event missing seq"),
            id = obj.getValue("id").jsonPrimitive.content,
            device = obj["device"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            at = obj.getValue("at").jsonPrimitive.content,
            kind = obj.getValue("kind").jsonPrimitive.content,
            fingerprint = obj["fingerprint"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            payload = obj.getValue("payload").jsonObject,
        )
    }
}
