/*
 * Pairs a notification event instance identifier with its revision counter.
 */
package com.melvovan.privatefinance.notify

data class NotificationEventStamp(val instanceId: String, val revision: Long)
