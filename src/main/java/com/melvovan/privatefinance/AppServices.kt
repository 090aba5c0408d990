/*
 * Builds one shared bundle of the app's services and caches it for the process, keyed on the
 * application context. of() reads or creates a device id in SecureSettings and registers a remote
 * and a local recognition executor. It then opens the Room database, rebuilds the ledger from its
 * JSONL log under filesDir/ledger, and ties backup, notification health and auto-bookkeeping
 * settings to the same settings store through get/put references. A later call with the same
 * application context returns the cached bundle; a different one builds a new bundle.
 */
package com.melvovan.privatefinance

import android.content.Context
import androidx.room.Room
import com.melvovan.privatefinance.data.AppDatabase
import com.melvovan.privatefinance.ledger.JsonlEventLog
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.ledger.LedgerStore
import com.melvovan.privatefinance.notify.AutoBookkeepingSettings
import com.melvovan.privatefinance.notify.NotificationListenerHealth
import com.melvovan.privatefinance.recognition.RecognitionService
import com.melvovan.privatefinance.recognition.android.LocalModelProvider
import com.melvovan.privatefinance.recognition.android.RecognitionObservationArchive
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionExecutor
import com.melvovan.privatefinance.recognition.android.RemoteRecognitionSettings
import com.melvovan.privatefinance.recognition.android.TemplateLearningService
import com.melvovan.privatefinance.recognition.core.LocalModelRecognitionExecutor
import com.melvovan.privatefinance.security.SecureSettings
import com.melvovan.privatefinance.sync.WebDavBackup
import com.melvovan.privatefinance.sync.WebDavClient
import java.io.File
import java.util.UUID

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
) {
    companion object {
        /**
         * The context is kept next to the bundle so the cache is reused only for the very same
         * application context object.
         */
        private var instance: Pair<Context, AppServices>? = null

        /**
         * The one bundle of the process, built on first use and shared by the view model, the
         * notification listener and the worker. The ledger is rebuilt from its log once, here.
         */
        @Synchronized
        fun of(context: Context): AppServices {
            val app = context.applicationContext
            // The comparison is by identity (===), and the return inside let leaves of() at once
            // with the cached bundle.
            instance?.takeIf { it.first === app }?.let { return it.second }
            val settings = SecureSettings(app)
            // The id is created once and stored, so every later build, including after a restart,
            // hands LedgerBook the same device id.
            val deviceId = settings.get(DEVICE_ID) ?: UUID.randomUUID().toString().also { settings.put(DEVICE_ID, it) }
            val root = File(app.filesDir, "ledger")
            val remoteSettings = RemoteRecognitionSettings(settings)
            val recognition = RecognitionService().apply {
                register(RemoteRecognitionExecutor(remoteSettings))
                // The runtime is passed as a lambda, so LocalModelProvider.runtime is read each
                // time the executor calls it, not fixed here.
                register(LocalModelRecognitionExecutor({ LocalModelProvider.runtime }))
            }
            val services = AppServices(
                database = Room.databaseBuilder(app, AppDatabase::class.java, "private-finance.db").build(),
                settings = settings,
                ledger = LedgerStore(LedgerBook(deviceId, JsonlEventLog(root)).apply { rebuildFromLog() }),
                backup = WebDavBackup(root, settings::get, settings::put) {
                    // The factory reads the settings on every call, so changed WebDAV values apply
                    // without a rebuild. It yields null when the URL is missing or blank, and a
                    // missing user or password becomes an empty string.
                    settings.get(WebDavBackup.URL)?.takeIf { it.isNotBlank() }?.let { url ->
                        WebDavClient(url, settings.get(WebDavBackup.USER).orEmpty(), settings.get(WebDavBackup.PASSWORD).orEmpty())
                    }
                },
                notificationHealth = NotificationListenerHealth(settings::get, settings::put),
                autoSettings = AutoBookkeepingSettings({ settings.get(it).orEmpty() }, settings::put),
                recognition = recognition,
                observations = RecognitionObservationArchive(settings),
                templates = TemplateLearningService(settings),
                remoteSettings = remoteSettings,
            )
            // The bundle is cached only after every service is built, and @Synchronized keeps two
            // concurrent first calls from building two bundles.
            instance = app to services
            return services
        }

        private const val DEVICE_ID = "ledger_device_id"
    }
}
