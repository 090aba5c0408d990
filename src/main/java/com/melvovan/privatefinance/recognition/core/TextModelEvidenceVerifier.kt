/*
 * Accepts a text-model result only when every evidence span reproduces the structured text
 * exactly, and any claimed amount or counterparty is backed by evidence tagged with that field.
 */
package com.melvovan.privatefinance.recognition.core

object TextModelEvidenceVerifier : LocalModelEvidenceVerifier {
    override fun verify(input: RecognitionInput, result: RecognitionResult): Boolean {
        if (result.stage != RecognitionStage.TextModel || result.evidence.isEmpty()) return false
        // A span with start 3 and end 7 must equal structuredText.substring(3, 7); empty or
        // out-of-range spans fail.
        val wellFormed = result.evidence.all { evidence ->
            evidence.imageBox == null &&
                evidence.text.isNotBlank() &&
                evidence.start >= 0 &&
                evidence.endExclusive > evidence.start &&
                evidence.endExclusive <= input.structuredText.length &&
                input.structuredText.substring(evidence.start, evidence.endExclusive) == evidence.text
        }
        if (!wellFormed) return false
        // Currency, direction and success status may not come from this model at all.
        if (result.fields.currency != null ||
            result.fields.direction != TransactionDirection.Unknown ||
            result.fields.transactionSucceeded != null
        ) return false
        // A null field needs no evidence; amount "12.50" needs evidence with field "amount" and
        // text "12.50".
        return listOf(
            "amount" to result.fields.amount,
            "counterparty" to result.fields.counterparty
        ).all { (field, value) ->
            value == null || result.evidence.any { evidence ->
                evidence.field == field && evidence.text == value
            }
        }
    }
}
