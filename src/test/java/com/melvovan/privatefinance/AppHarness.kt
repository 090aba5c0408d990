package com.melvovan.privatefinance

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import android.content.Context
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.melvovan.privatefinance.sync.LearningSyncWorker
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.StubAndroidKeyStore

/** Each test starts as a fresh install, with the device's keystore stand-in in place. */
fun freshInstall(): TestRule = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            StubAndroidKeyStore.install()
            // One process, one Application, as on a device: lifecycle keeps the first Application
            // of the JVM in a static factory otherwise.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
            val context = ApplicationProvider.getApplicationContext<Application>()
            context.getSharedPreferences("secure_settings", 0).edit().clear().commit()
            // App startup's part (androidx.startup's provider on a device, which Robolectric does
            // not run): WorkManager is initialised once for the process.
            if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
            base.evaluate()
        }
    }
}

/** WorkManager's part, at the boundary: it hands the learning sync worker its parameters and runs it. */
fun runLearningSyncWorker(context: Context): ListenableWorker.Result {
    val direct = Executor { it.run() }
    val params = WorkerParameters(
        UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct, Dispatchers.Unconfined,
        WorkManagerTaskExecutor(direct), WorkManager.getInstance(context).configuration.workerFactory,
        { _, _, _ -> throw UnsupportedOperationException() }, { _, _, _ -> throw UnsupportedOperationException() },
    )
    return runBlocking { LearningSyncWorker(context, params).doWork() }
}

fun launchApp(action: String? = null): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<Application>()
    return ActivityScenario.launch(Intent(context, MainActivity::class.java).setAction(action))
}

fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
    lateinit var model: MainViewModel
    onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
    return model
}

/** The device's part: the fingerprint or PIN prompt answers yes. */
fun ComposeTestRule.unlock() {
    onNodeWithText("解锁").performClick()
    waitForIdle()
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    waitForIdle()
}

/** Accepts the privacy notice and unlocks, as the user does on the lock screen. */
fun ComposeTestRule.enter() {
    onNodeWithText("同意隐私说明").performClick()
    unlock()
}

/** Opens a settings page from the settings home. */
fun ComposeTestRule.openSettings(section: String) {
    onNodeWithText("设置").performClick()
    onNode(hasScrollAction()).performScrollToNode(hasTestTag("$ROUTE_SETTINGS/$section"))
    onNodeWithTag("$ROUTE_SETTINGS/$section").performClick()
    waitForIdle()
}

/** Scrolls the page's list to the text and checks that it shows. */
fun ComposeTestRule.see(text: String) {
    runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
    onNodeWithText(text).assertIsDisplayed()
}

/** Scrolls the page's list to the text, then taps it. */
fun ComposeTestRule.tap(text: String, index: Int = 0) {
    runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text)) }
    runCatching { onAllNodes(hasText(text))[index].performScrollTo() }
    onAllNodes(hasText(text))[index].performClick()
    waitForIdle()
}
