/*
 * Decides whether a notification source may be sent to the remote model.
 */
package com.melvovan.privatefinance.notify

import com.melvovan.privatefinance.recognition.core.RecognitionSource

object NotificationRemoteGate {
    /**
     * Every condition must hold, and a null grant set counts as refused because null compared to
     * true is false.
     */
    fun sendAllowed(settings: AutoSettings, source: String, grantSources: Set<RecognitionSource>?): Boolean =
        settings.enabled && settings.remoteModel && settings.accepts(source) && grantSources?.contains(RecognitionSource.Notification) == true
}
