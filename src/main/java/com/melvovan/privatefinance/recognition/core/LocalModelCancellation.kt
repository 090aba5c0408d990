/*
 * Combines a manual cancel flag with a monotonic-clock deadline started at construction; work
 * polls throwIfCancelled to stop on either.
 */
package com.melvovan.privatefinance.recognition.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

class LocalModelCancellation(
    timeoutMillis: Long,
    private val monotonicNanos: () -> Long = System::nanoTime,
) {
    /**
     * For example, 5000 ms becomes 5_000_000_000 ns; this runs before the range check.
     */
    private val cancelled = AtomicBoolean(false); private val started = monotonicNanos(); private val timeoutNanos = Math.multiplyExact(timeoutMillis, 1_000_000L)
    init { require(timeoutMillis in 1L..120_000L) }
    /**
     * Reached once elapsed nanoseconds equal the timeout.
     */
    val isCancelled: Boolean get() = cancelled.get() || monotonicNanos() - started >= timeoutNanos
    fun cancel() { cancelled.set(true) }
    fun throwIfCancelled() { if (isCancelled) throw CancellationException("Local model cancelled or timed out") }
}
