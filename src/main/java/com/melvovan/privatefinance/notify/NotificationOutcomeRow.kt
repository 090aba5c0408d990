/*
 * Describes one notification's processing result: time, source, message, reason code, parse stage
 * and summary; both span lists default empty.
 */
package com.melvovan.privatefinance.notify

data class NotificationOutcomeRow(
    val at: Long,
    val source: String,
    val message: String,
    val reasonCode: String,
    val parseStage: String,
    val summary: String,
    val matchedSpans: List<NotificationDiagnosticSpan> = emptyList(),
    val excludedSpans: List<NotificationDiagnosticSpan> = emptyList()
)
