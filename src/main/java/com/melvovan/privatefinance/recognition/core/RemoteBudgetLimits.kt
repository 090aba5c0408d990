/*
 * Holds the daily caps for remote requests, vision requests and bytes, which default to 50, 10 and
 * 30 MiB (31,457,280 bytes).
 */
package com.melvovan.privatefinance.recognition.core

data class RemoteBudgetLimits(
    val requestsPerDay: Int = 50,
    val visionRequestsPerDay: Int = 10,
    val bytesPerDay: Long = 30L * 1024L * 1024L,
)
