/*
 * Marks a labelled text range whose end index is exclusive.
 */
package com.melvovan.privatefinance.notify

data class NotificationDiagnosticSpan(
    val start: Int,
    val endExclusive: Int,
    val label: String,
    val excerpt: String,
)
