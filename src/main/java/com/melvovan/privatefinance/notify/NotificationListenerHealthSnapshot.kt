/*
 * Immutable-field view of listener connection, timing, recent outcome rows and a hidden-noise
 * count.
 */
package com.melvovan.privatefinance.notify

/**
 * All defaults give a disconnected state with no recorded history.
 */
data class NotificationListenerHealthSnapshot(
    val connected: Boolean = false,
    val lastConnectedAt: Long? = null,
    val lastDisconnectedAt: Long? = null,
    val lastCallbackAt: Long? = null,
    val lastRecognizedAt: Long? = null,
    val lastRecognizedSource: String? = null,
    val outcomes: List<NotificationOutcomeRow> = emptyList(),
    val hiddenNoiseCount: Int = 0
)
