@file:JvmName("UnlockSessionStateKt")

package com.melvovan.privatefinance

/**
 * 10 × 60 × 1000 = 600,000 ms, which is ten minutes.
 */
const val UNLOCK_SESSION_TIMEOUT_MS = 10 * 60 * 1000L
