/*
 * Robolectric UI tests that start MainActivity, or ShareActivity in one case, the ways a user or
 * the system would and check the launch-time rules: the lock screen and privacy notice, the idle
 * re-lock, the remembered backdrop, the FLAG_SECURE toggle, quick-action and widget intents, a
 * shared image held until unlock, and demo seeding in a debuggable build. Every test runs inside
 * freshInstall, and the empty compose rule drives whichever activity the test launches. A scenario
 * opened with `use` is closed before the next launch, and a second launch in the same test sees
 * what the first one saved, such as the accepted notice or the chosen preset.
 */
package com.melvovan.privatefinance

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.pm.ApplicationInfo
import android.net.Uri
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.core.view.WindowCompat
import com.melvovan.privatefinance.ui.AtmospherePreset
import com.melvovan.privatefinance.ui.SETTINGS_ATMOSPHERE_TAG_PREFIX
import org.robolectric.Shadows.shadowOf
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.StubAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty compose rule owns no activity; it attaches to whatever ActivityScenario launches
     * inside the test body.
     */
    private val compose = createEmptyComposeRule()

    /**
     * freshInstall is the outer rule, so the keystore, the cleared preferences and WorkManager are
     * set up before the compose rule starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall()).around(compose)

    private val context: Application get() = ApplicationProvider.getApplicationContext()

    private fun launch(action: String? = null) = launchApp(action)

    private fun unlock() = compose.unlock()

    @Test
    fun launchStartsLockedAndTheDeviceUnlockOpensTheLedger() {
        // The first launch accepts the notice and unlocks. The second launch then checks that the
        // acceptance was kept: it shows 解锁 and no notice button.
        launch().use {
            compose.onNodeWithText("已锁定。验证身份后查看账本。").assertIsDisplayed()
            compose.onNodeWithText("同意隐私说明").performClick()
            unlock()
            compose.onNodeWithText("净资产").assertIsDisplayed()
        }
        launch().use {
            compose.onNodeWithText("解锁").assertIsDisplayed()
            // The notice button is counted rather than looked up, because a lookup of a missing
            // node would fail instead of returning zero.
            assertEquals(0, compose.onAllNodesWithTextCount("同意隐私说明"))
        }
    }

    /**
     * Accepts the notice through the view model instead of a tap, then lets the biometric prompt
     * succeed.
     */
    private fun acceptedAndUnlocked(scenario: ActivityScenario<MainActivity>) {
        scenario.viewModel().acceptPrivacy()
        unlock()
    }

    @Test
    fun anIdleSessionLocksAgainOnReturn() {
        launch().use { scenario ->
            acceptedAndUnlocked(scenario)
            // The session's `now` is a replaceable clock, and the test points it at chosen times
            // while the activity is in the background.
            val session = scenario.viewModel().unlockSession
            scenario.moveToState(Lifecycle.State.CREATED)
            val start = System.currentTimeMillis()
            // With the clock 5 minutes past `start`, resuming keeps the session open. With it 16
            // minutes past, 解锁 returns, so the idle limit lies somewhere between those two values.
            session.now = { start + 5 * 60_000L }
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertEquals(false, session.locked.value)
            scenario.moveToState(Lifecycle.State.CREATED)
            session.now = { start + 16 * 60_000L }
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("解锁").assertIsDisplayed()
        }
    }

    @Test
    fun theChosenBackdropIsRememberedAndDecidesDarkOrLight() {
        // The Night tile is tapped on the lock screen without unlocking. The next launch must
        // restore the preset from storage.
        launch().use { compose.onNodeWithTag(SETTINGS_ATMOSPHERE_TAG_PREFIX + AtmospherePreset.Night.id).performClick() }
        launch().use { scenario ->
            assertEquals(AtmospherePreset.Night, scenario.viewModel().atmospherePreset.value)
            compose.waitForIdle()
            // waitForIdle comes first so that composition has applied the preset to the window
            // before the status-bar appearance is read.
            scenario.onActivity { assertEquals(false, WindowCompat.getInsetsController(it.window, it.window.decorView).isAppearanceLightStatusBars) }
        }
    }

    @Test
    fun screenshotsAreAllowedAfterUnlockAndProtectedAgain() {
        launch().use { scenario ->
            acceptedAndUnlocked(scenario)
            // Reads the window flags on the main thread. `and` binds tighter than `!=`, so this
            // tests whether the FLAG_SECURE bit is set.
            fun secure() = run { var flags = 0; scenario.onActivity { flags = it.window.attributes.flags }; flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
            assertTrue(secure())
            compose.openSettings("screenshot")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("验证身份并允许 10 分钟"))
            // The 10-minute allowance needs its own biometric confirmation, which the shadow
            // prompt grants on the next line.
            compose.onNodeWithText("验证身份并允许 10 分钟").performClick()
            compose.waitForIdle()
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            compose.waitForIdle()
            assertTrue(!secure())
            // Restoring the protection sets FLAG_SECURE again at once, with no prompt.
            compose.onNodeWithText("立即恢复截图保护").performScrollTo().performClick()
            assertTrue(secure())
        }
    }

    @Test
    fun quickActionsAndTheWidgetOpenTheComposer() {
        launch(MainActivity.ACTION_QUICK_INCOME).use { scenario ->
            acceptedAndUnlocked(scenario)
            compose.onNodeWithText("记一笔收入").assertIsDisplayed()
        }
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // Robolectric's widget shadow inflates the provider's layout. Clicking widget_voice then
        // fires its intent, which shows up as the next started activity.
        val widgetId = widgets.createWidget(FinanceWidgetProvider::class.java, R.layout.finance_widget)
        val views = widgets.getViewFor(widgetId)
        views.findViewById<android.view.View>(R.id.widget_voice).performClick()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity.ACTION_QUICK_VOICE, started.action)
        // The widget's intent is relaunched as is. After unlock, the composer opens as an expense,
        // and autoVoicePending reads false.
        ActivityScenario.launch<MainActivity>(started).use { scenario ->
            acceptedAndUnlocked(scenario)
            compose.onNodeWithText("记一笔支出").assertIsDisplayed()
            assertEquals(false, scenario.viewModel().composer.session.value.autoVoicePending)
        }
    }

    @Test
    fun aSharedImageReachesRecognitionAfterUnlock() {
        val share = Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/1"))
        ActivityScenario.launch<MainActivity>(share).use { scenario ->
            assertEquals("content://media/external/images/1", scenario.viewModel().incomingSharedImage.value)
            acceptedAndUnlocked(scenario)
            val replay = scenario.viewModel().recognitionReplay
            assertEquals("content://media/external/images/1", replay.value.imageRef)
            // Recognition of the held image runs asynchronously after unlock, so the test polls
            // until the summary reports the plain build's missing local OCR.
            compose.waitUntil(5_000) { "普通版未包含本地 OCR" in replay.value.summary }
            // One observation is recorded, keyed as "capture:" followed by the image URI.
            assertEquals(listOf("capture:content://media/external/images/1"), scenario.viewModel().services.observations.observations().map { it.eventKey })
        }
    }

    @Test
    fun theShareScreenFinishes() {
        ActivityScenario.launch<ShareActivity>(Intent(context, ShareActivity::class.java)).use { scenario ->
            compose.onNodeWithTag(SHARE_FINISH_TAG).performClick()
            compose.waitForIdle()
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }

    @Test
    fun demoCaptureSeedsTheLedgerInADebuggableBuild() {
        // FLAG_DEBUGGABLE is added to Robolectric's package info before launch, matching the
        // debuggable-build condition in the test's name.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.flags += ApplicationInfo.FLAG_DEBUGGABLE
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_DEMO_CAPTURE, true)).use { scenario ->
            assertEquals(3, scenario.viewModel().services.ledger.peek { it.activeEntries().size })
            assertEquals(false, scenario.viewModel().unlockSession.locked.value)
        }
    }

    /**
     * Returns 0 when no node carries the text, where onNodeWithText would throw.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
