/*
 * Decides whether a remote recognition response may be used: it must echo the request's
 * identifiers, and every reported field must be backed by evidence that checks out against the
 * source for its stage. acceptsResult is public and runs only the evidence checks, without the
 * identifier match.
 */
package com.melvovan.privatefinance.recognition.core

object RemoteResponseGuard {
    fun accepts(
        request: RemoteRequestContext,
        response: RemoteResponseContext,
        sourceText: String? = null,
    ): Boolean = idsMatch(request, response) &&
        acceptsResult(request, response.result, response.stage, sourceText)

    /**
     * Any mismatch, such as an older input revision or authorization generation, makes accepts
     * reject the reply.
     */
    private fun idsMatch(request: RemoteRequestContext, response: RemoteResponseContext): Boolean =
        response.requestId == request.requestId &&
            response.inputId == request.inputId &&
            response.inputRevision == request.inputRevision &&
            response.authorizationGeneration == request.authorizationGeneration &&
            response.stage == request.stage

    fun acceptsResult(
        request: RemoteRequestContext,
        result: RecognitionResult,
        stage: RemoteStage,
        sourceText: String? = null,
    ): Boolean {
        // The return false inside this inline lambda exits acceptsResult itself. An empty evidence
        // list passes here and is judged only by the field checks below.
        if (!result.evidence.all { evidence ->
                if (evidence.start < 0 || evidence.endExclusive < evidence.start || evidence.text.isBlank()) return false
                when (stage) {
                    // The span must slice the source exactly: for "Paid 12.50", start 5 and end 10
                    // must carry "12.50". Without source text these stages reject the item, and
                    // the length check runs first so substring cannot throw.
                    RemoteStage.Text,
                    RemoteStage.Classify,
                    -> sourceText?.let { source ->
                        evidence.endExclusive <= source.length && source.substring(evidence.start, evidence.endExclusive) == evidence.text
                    } ?: false
                    // An image box alone is enough; otherwise the same text match applies.
                    RemoteStage.Vision ->
                        evidence.imageBox != null ||
                            sourceText?.let { source ->
                                evidence.endExclusive <= source.length && source.substring(evidence.start, evidence.endExclusive) == evidence.text
                            } == true
                    // OCR evidence needs only the span and non-blank checks above.
                    RemoteStage.Ocr -> true
                }
            }
        ) {
            return false
        }
        val fields = result.fields
        // Each reported field needs evidence tagged with its name; for amount, that evidence text
        // must also contain the amount.
        fields.amount?.let { amount ->
            if (result.evidence.none { it.field == "amount" && it.text.contains(amount) }) return false
        }
        fields.currency?.let { if (result.evidence.none { it.field == "currency" }) return false }
        if (fields.direction != TransactionDirection.Unknown) {
            if (result.evidence.none { it.field == "direction" }) return false
        }
        fields.transactionSucceeded?.let { if (result.evidence.none { it.field == "transactionSucceeded" }) return false }
        fields.counterparty?.let { if (result.evidence.none { it.field == "counterparty" }) return false }
        if (result.verdict == RecognitionVerdict.NonFinancial &&
            result.evidence.none { it.field == "scene" }
        ) {
            return false
        }
        return true
    }
}
