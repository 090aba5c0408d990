package com.melvovan.privatefinance

import com.melvovan.privatefinance.data.AppDatabase
import com.melvovan.privatefinance.ledger.LedgerStore
import com.melvovan.privatefinance.notify.AutoBookkeepingSettings
import com.melvovan.privatefinance.notify.NotificationListenerHealth
import com.melvovan.privatefinance.recognition.RecognitionService
import com.melvovan.privatefinance.recognition.android.RecognitionObservationArchive
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionSettings
import com.melvovan.privatefinance.recognition.android.TemplateLearningService
import com.melvovan.privatefinance.security.SecureSettings
import com.melvovan.privatefinance.sync.WebDavBackup

/**
 * Bundles the database, settings, ledger, backup, notification and recognition services into one
 * value. As a data class, equality and copy cover every field, so two bundles are equal only when
 * every service matches.
 */
data class AppServices(
    val database: AppDatabase,
    val settings: SecureSettings,
    val ledger: LedgerStore,
    val backup: WebDavBackup,
    val notificationHealth: NotificationListenerHealth,
    val autoSettings: AutoBookkeepingSettings,
    val recognition: RecognitionService,
    val observations: RecognitionObservationArchive,
    val templates: TemplateLearningService,
    val remoteSettings: RemoteRecognitionSettings,
)
