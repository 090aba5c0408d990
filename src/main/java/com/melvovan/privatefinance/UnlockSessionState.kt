/*
 * Holds a lock flag that starts locked. unlock clears it and records the activity time,
 * noteActivity refreshes that time only while unlocked, and onEnterForeground relocks once the gap
 * exceeds timeoutMs.
 */
package com.melvovan.privatefinance

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

class UnlockSessionState(private val timeoutMs: Long = UNLOCK_SESSION_TIMEOUT_MS) {
    internal var now: () -> Long = { System.currentTimeMillis() }
    private val _locked = mutableStateOf(true)
    internal var lastActivityAt: Long = 0L
        private set

    val locked: State<Boolean> = _locked

    fun onEnterForeground(
        at: Long = now(),
    ) {
        // The comparison is strict: with the default timeout and activity at 0, foregrounding at
        // 600000 stays unlocked, while 600001 relocks.
        if (!_locked.value && at - lastActivityAt > timeoutMs) {
            _locked.value = true
        }
    }

    fun unlock(at: Long = now()) {
        _locked.value = false
        lastActivityAt = at
    }

    fun noteActivity(at: Long = now()) {
        if (!_locked.value) lastActivityAt = at
    }
}

const val UNLOCK_SESSION_TIMEOUT_MS = 10 * 60 * 1000L
