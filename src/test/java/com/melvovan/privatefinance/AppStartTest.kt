package com.melvovan.privatefinance

import android.app.Application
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
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                StubAndroidKeyStore.install()
                base.evaluate()
            }
        }
    }).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()

    private fun launch(action: String? = null) =
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java).setAction(action))

    /** The device's part: the fingerprint or PIN prompt answers yes. */
    private fun unlock() {
        compose.onNodeWithText("解锁").performClick()
        compose.waitForIdle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
    }

    private fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
        lateinit var model: MainViewModel
        onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model
    }

    @Test
    fun launchStartsLockedAndTheDeviceUnlockOpensTheLedger() {
        launch().use {
            compose.onNodeWithText("已锁定。验证身份后查看账本。").assertIsDisplayed()
            compose.onNodeWithText("同意隐私说明").performClick()
            unlock()
            compose.onNodeWithText("净资产").assertIsDisplayed()
        }
        launch().use {
            compose.onNodeWithText("解锁").assertIsDisplayed()
            assertEquals(0, compose.onAllNodesWithTextCount("同意隐私说明"))
        }
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().size
}
