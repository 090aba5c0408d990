/*
 * Tracks one day's remote usage as an immutable value, so each update returns a new instance, and
 * the counts reset when the date changes.
 */
package com.melvovan.privatefinance.recognition.core

import java.time.LocalDate

data class RemoteBudgetUsage(
    val date: LocalDate,
    val requests: Int = 0,
    val visionRequests: Int = 0,
    val bytes: Long = 0,
) {
    /**
     * Returns this record on the same day, or a zeroed record dated today, so counts from an
     * earlier date are dropped.
     */
    fun normalized(today: LocalDate): RemoteBudgetUsage =
        if (date == today) this else RemoteBudgetUsage(date = today)

    /**
     * Records one request without checking any limit. It adds 1 to requests, adds 1 to vision
     * requests only for the Vision stage, and adds the body size to bytes.
     */
    fun consume(request: RemoteRequestContext, today: LocalDate): RemoteBudgetUsage {
        // Normalizing first makes a new day's first request start from zero, so yesterday's 9
        // vision requests become 0 and then 1.
        val usage = normalized(today)
        return usage.copy(
            requests = usage.requests + 1,
            visionRequests = usage.visionRequests + if (request.stage == RemoteStage.Vision) 1 else 0,
            bytes = usage.bytes + request.bodyBytes,
        )
    }
}
