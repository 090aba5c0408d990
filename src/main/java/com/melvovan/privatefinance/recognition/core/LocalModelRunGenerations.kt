package com.melvovan.privatefinance.recognition.core

import java.util.IdentityHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

internal class LocalModelRunGenerations {
    private val next = AtomicLong(0L)
    private val lock = Any()
    /**
     * Identity keys: two equal but distinct cancellation objects stay separate registrations.
     */
    private val tokens = IdentityHashMap<LocalModelCancellation, Long>()
    private var acceptingRuns = true

    fun begin(cancellation: LocalModelCancellation): Long = synchronized(lock) {
        if (!acceptingRuns) {
            cancellation.cancel()
            throw CancellationException("Local model runtime is unloading")
        }
        // Generations rise from 1 and are never reused; registering the same cancellation again
        // replaces its earlier generation.
        next.incrementAndGet().also { tokens[cancellation] = it }
    }
    fun cancel(cancellation: LocalModelCancellation): Long? = synchronized(lock) {
        cancellation.cancel()
        tokens.remove(cancellation)
    }
    fun cancelAll(): Long? = synchronized(lock) {
        // Stays false until resume(), so every later begin cancels its token and throws.
        acceptingRuns = false
        // Null when no run was registered.
        val newest = tokens.values.maxOrNull()
        tokens.keys.toList().forEach(LocalModelCancellation::cancel)
        tokens.clear()
        newest
    }
    fun resume() { synchronized(lock) { acceptingRuns = true } }
    /** True only while runs are accepted, the call that issued this generation is still its registered owner,
        and its cancellation has not been triggered. Callers check this immediately before a native call. */
    fun mayEnterNative(cancellation: LocalModelCancellation, generation: Long): Boolean = synchronized(lock) {
        acceptingRuns && tokens[cancellation] == generation && !cancellation.isCancelled
    }
    fun finish(cancellation: LocalModelCancellation, generation: Long) {
        // A stale finish with an older generation leaves a newer registration of the same
        // cancellation in place.
        synchronized(lock) { if (tokens[cancellation] == generation) tokens.remove(cancellation) }
    }
}
