/*
 * Names the three runtime states reported for the notification listener.
 */
package com.melvovan.privatefinance.notify

enum class NotificationListenerRuntimeStatus {
    NotAuthorized,
    Disconnected,
    Connected
}
