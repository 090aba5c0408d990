/*
 * A decision is one of two variants sharing source, timestamp and text: Ready carries a parsed
 * draft with channel, confidence and a pending intake result, while Settled carries only an intake
 * result.
 */
package com.melvovan.privatefinance.notify

import com.melvovan.privatefinance.quick.QuickDraft

/** Interpreted notification decision. */
sealed interface NotificationDecision {
    val source: String
    val at: Long
    val text: String

    /**
     * Event key, revision and instance id are nullable and default to null when omitted.
     */
    data class Ready(
        override val source: String,
        override val at: Long,
        override val text: String,
        val parsed: QuickDraft,
        val digest: String,
        val channel: String?,
        val highConfidence: Boolean,
        val pending: IntakeResult,
        val eventKey: String? = null,
        val eventRevision: Long? = null,
        val eventInstanceId: String? = null,
    ) : NotificationDecision

    data class Settled(
        override val source: String,
        override val at: Long,
        override val text: String,
        val result: IntakeResult,
    ) : NotificationDecision
}
