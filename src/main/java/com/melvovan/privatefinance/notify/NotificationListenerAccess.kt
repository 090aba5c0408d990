/*
 * Both helpers address the same PaymentNotificationListener component: one reads whether listener
 * access is granted, the other asks the system to rebind it.
 */
package com.melvovan.privatefinance.notify

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService

/**
 * Reads the system grant state on every call, with no caching.
 */
fun isNotificationListenerAccessGranted(context: Context): Boolean =
    context.getSystemService(NotificationManager::class.java)
        .isNotificationListenerAccessGranted(ComponentName(context, PaymentNotificationListener::class.java))

/**
 * 主动请求系统重新绑定通知监听服务。
 *
 * 通过 [NotificationListenerService.requestRebind] 发出一次重绑定请求；
 * 节流由调用方负责，任何异常都被吞掉。
 */
fun requestPaymentNotificationListenerRebind(context: Context) {
    // Best-effort nudge: swallow Throwable so a failed rebind never propagates.
    runCatching {
        NotificationListenerService.requestRebind(ComponentName(context, PaymentNotificationListener::class.java))
    }
}
