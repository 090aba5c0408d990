/*
 * Records what happened to one incoming message: its text, source, disposition, diagnostic spans
 * and optional draft id.
 */
package com.melvovan.privatefinance.notify

/**
 * By default the result is hidden, unclassified, at the intake stage, with no spans or draft, and
 * summary repeats source.
 */
data class IntakeResult(
    val message: String,
    val source: String,
    val at: Long,
    val disposition: NotificationListDisposition = NotificationListDisposition.Hidden,
    val reasonCode: String = "UNCLASSIFIED",
    val parseStage: String = "intake",
    val summary: String = source,
    val matchedSpans: List<NotificationDiagnosticSpan> = emptyList(),
    val excludedSpans: List<NotificationDiagnosticSpan> = emptyList(),
    val draftId: String? = null,
)
