/*
 * Robolectric tests of learning-data upload authorisation in the lab's 学习 pane, either by a
 * passkey prompt or by a pasted assertion. After the assertion is accepted, an upload is queued,
 * the sync worker is run directly, the archive status is refreshed, and revoking makes the next
 * upload ask for authorisation again. A RelayStub is created for each test instance and closed
 * after each test.
 */
package com.melvovan.privatefinance

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.ListenableWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PasskeyProviderStub
import stubs.RelayStub

@RunWith(RobolectricTestRunner::class)
class LearningCloudUiTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall()).around(compose)

    private val relay = RelayStub()

    @After
    fun stop() = relay.close()

    /**
     * Taps the button, waits up to 10 s for a message containing the given text, then dismisses
     * it.
     */
    private fun step(button: String, message: String) {
        compose.tap(button)
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(message, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("知道了").performClick()
    }

    @Test
    fun thePasskeyPromptAuthorisesTheUpload() {
        launchApp().use { scenario ->
            PasskeyProviderStub.install(scenario.viewModel().applicationContext)
            compose.enter()
            compose.tap("实验室")
            compose.tap("学习")
            step("用通行密钥授权", "已授权学习数据上传")
            compose.waitUntil(5_000) { scenario.viewModel().learningCloudAuthorized.value }
        }
    }

    @Test
    fun aPastedAssertionAuthorisesUploadsAreArchivedAndRevokeStopsThem() {
        launchApp().use { scenario ->
            compose.enter()
            compose.tap("实验室")
            compose.tap("学习")
            compose.tap("群晖注册断言")
            compose.onNodeWithText("群晖注册断言").performTextInput("nas-enrolment-assertion")
            step("用断言授权", "已授权学习数据上传")
            step("上传", "学习数据已加密排队上传")
            // WorkManager's part: it runs the queued worker.
            assertEquals(ListenableWorker.Result.success(), runLearningSyncWorker(scenario.viewModel().applicationContext))
            // The archive status is refreshed on demand, then polled until its summary starts with
            // 群晖已确认归档.
            scenario.viewModel().refreshLearningCloud()
            compose.waitUntil(5_000) { scenario.viewModel().learningCloudSummary.value.startsWith("群晖已确认归档") }
            step("撤销", "已撤销学习数据上传授权")
            assertTrue(!scenario.viewModel().learningCloudAuthorized.value)
            // After revoking, 上传 is refused with a request to authorise first.
            step("上传", "请先授权腾讯云上传")
        }
    }
}
