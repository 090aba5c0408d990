/*
 * Robolectric tests of the bookkeeping screens. They cover entering amounts in the composer, undo,
 * refusal of bad amounts and budgets, confirming and rejecting drafts, editing entries,
 * reconciliation and report range, CSV export, the WebDAV address check, and voice input. The UI
 * is driven through the harness helpers and the local record and dismiss helpers. The ledger is
 * read back through the view model's services.ledger.peek, and in one test it is seeded through
 * withBook before the user enters.
 */
package com.melvovan.privatefinance

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.test.core.app.ApplicationProvider
import org.robolectric.shadows.ShadowSpeechRecognizer
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.quick.QuickDraft
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BookkeepingScreensTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall()).around(compose)

    /**
     * Opens the composer and taps each step label before the amount is typed, so a type or
     * category is chosen first, then saves. With no steps the composer's default applies, which
     * the back-press test shows books a negative posting, that is, an expense.
     */
    private fun record(amount: String, vararg steps: String) {
        compose.onNodeWithText("记一笔").performClick()
        steps.forEach { compose.tap(it) }
        compose.onNodeWithTag("composer_amount").performTextInput(amount)
        compose.tap("保存")
    }

    /**
     * Closes the feedback message with 知道了. Tests call it between saves, except when they go on to
     * use that message's undo button.
     */
    private fun dismiss() = compose.onNodeWithText("知道了").performClick()

    @Test
    fun composedEntriesReachTheOverviewAndUndoRevokesOne() {
        launchApp().use { scenario ->
            compose.enter()
            record("32.50", "餐饮")
            dismiss()
            record("8000", "收入", "工资")
            // The savings rate is (8000 − 32.50) / 8000 = 0.9959…, shown rounded as 99.6%.
            compose.onNodeWithText("本月收入 ¥ 8,000.00 · 本月支出 ¥ 32.50 · 储蓄率 99.6%").assertIsDisplayed()
            // Undo reverts the latest save, the income. With zero income the rate has nothing to
            // divide by and shows —.
            compose.onNodeWithTag("message_undo").performClick()
            compose.onNodeWithText("本月收入 ¥ 0.00 · 本月支出 ¥ 32.50 · 储蓄率 —").assertIsDisplayed()
            assertEquals(1, scenario.viewModel().services.ledger.peek { it.activeEntries().size })
        }
    }

    @Test
    fun anAmountLeftWithBackIsStillThereWhenTheComposerReopens() {
        launchApp().use { scenario ->
            compose.enter()
            compose.onNodeWithText("记一笔").performClick()
            compose.onNodeWithTag("composer_amount").performTextInput("18.80")
            // Leaves the composer with back while 18.80 is typed. Reopening it and saving without
            // retyping must still book that amount.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("记一笔").performClick()
            compose.tap("保存")
            // compareTo is used because BigDecimal.equals also compares scale.
            assertTrue(scenario.viewModel().services.ledger.peek { book -> book.activeEntries().single().postings.any { it.amount.compareTo(BigDecimal("-18.80")) == 0 } })
        }
    }

    @Test
    fun aBlankOrInvalidAmountIsAMessageNotAnEntry() {
        launchApp().use { scenario ->
            compose.enter()
            // "abc" is not a number, so the save ends in a message and the ledger stays empty.
            record("abc")
            compose.onNodeWithText("请输入有效金额").assertIsDisplayed()
            assertTrue(scenario.viewModel().services.ledger.peek { it.activeEntries().isEmpty() })
        }
    }

    @Test
    fun aBudgetShowsWhatIsLeftAndAnInvalidOneIsRefused() {
        launchApp().use {
            compose.enter()
            record("1000")
            dismiss()
            compose.openSettings("budget")
            // Replacement rather than input, so the field holds exactly −5 and then 3000.
            compose.onNodeWithTag("budget_field").performTextReplacement("-5")
            compose.onNodeWithText("保存上限").performClick()
            compose.onNodeWithText("月度上限不能为负数").assertIsDisplayed()
            dismiss()
            compose.onNodeWithTag("budget_field").performTextReplacement("3000")
            compose.onNodeWithText("保存上限").performClick()
            // Two back presses leave the budget page and the settings home. The overview then
            // shows 3000 − 1000 = 2000.00 left.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            compose.waitForIdle()
            compose.onNode(hasText("预算剩余 2000.00", substring = true)).assertIsDisplayed()
        }
    }

    @Test
    fun draftsAreConfirmedRejectedAndRestoredAndEntriesEditedWithUndo() {
        launchApp().use { scenario ->
            val services = scenario.viewModel().services
            // Two notification drafts are ingested before unlock, so both are pending when the
            // overview first shows.
            services.ledger.withBook { book ->
                LedgerIntake.ingest(book, QuickDraft("2026-12-16T04:00:00Z", "expense", "12", "CNY", "便利店", "日用"), "notification")
                LedgerIntake.ingest(book, QuickDraft("2026-12-16T05:00:00Z", "expense", "30", "CNY", "书店", "购物"), "notification")
            }
            compose.enter()
            // 忽略 rejects the first draft (index 0), leaving 1 pending. The undo below brings it
            // back to 2.
            compose.tap("忽略")
            assertEquals(1, services.ledger.peek { it.pendingDrafts().size })
            compose.onNodeWithTag("message_undo").performClick()
            assertEquals(2, services.ledger.peek { it.pendingDrafts().size })
            compose.tap("入账")
            dismiss()
            // Each 入账 confirms the first remaining draft. Its message is dismissed before the next
            // tap.
            compose.tap("入账")
            dismiss()
            assertEquals(2, services.ledger.peek { it.activeEntries().size })
            compose.tap("编辑")
            // The amount field is found by its label text and replaced with 45. Saving the edit
            // gives a −45 posting, and undo removes it again.
            compose.onNodeWithText("金额").performTextReplacement("45")
            compose.tap("保存修改")
            assertTrue(services.ledger.peek { book -> book.activeEntries().any { it.postings.any { p -> p.amount.compareTo(BigDecimal("-45")) == 0 } } })
            compose.onNodeWithTag("message_undo").performClick()
            assertTrue(services.ledger.peek { book -> book.activeEntries().none { it.postings.any { p -> p.amount.compareTo(BigDecimal("-45")) == 0 } } })
        }
    }

    @Test
    fun anAccountIsReconciledAndReportsSwitchRange() {
        launchApp().use { scenario ->
            compose.enter()
            // Called inside withBook for its effect on the book; the returned id is unused.
            scenario.viewModel().services.ledger.withBook { it.defaultSourceAccountId("expense", "CNY") }
            compose.tap("实际余额")
            // The first tap scrolls the 实际余额 field into view. The typing then goes to the first
            // node with that text.
            compose.onAllNodes(hasText("实际余额"))[0].performTextInput("250")
            compose.tap("核对")
            compose.onNodeWithText("已按余额核对调整").assertIsDisplayed()
            // Switching the report range to 6 months changes the label to one containing 近 6 个月.
            compose.tap("近 6 月")
            compose.onNode(hasText("近 6 个月", substring = true)).assertIsDisplayed()
        }
    }

    @Test
    fun theLedgerIsExportedAsCsvAndAPublicWebDavAddressIsRefused() {
        launchApp().use { scenario ->
            compose.enter()
            record("32.50")
            dismiss()
            compose.openSettings("backup")
            compose.tap("导出 CSV")
            // A temp file answers the ACTION_CREATE_DOCUMENT request. The app writes the CSV to
            // that file's URI asynchronously, hence the wait for 已导出 CSV.
            val out = File(Files.createTempDirectory("export").toFile(), "ledger.csv")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
            }
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("已导出 CSV")).fetchSemanticsNodes().isNotEmpty() }
            // The export begins with the 日期,类型,金额 header and holds the 32.50 entry.
            assertTrue(out.readText().startsWith("日期,类型,金额") && out.readText().contains("32.50"))
            dismiss()
            compose.onNodeWithText("WebDAV 地址").performTextInput("https://example.com/dav")
            compose.onNodeWithTag("settings_save").performScrollTo().performClick()
            // The refusal is checked among the view model's feedback messages, polled for up to 5
            // s after 保存.
            compose.waitUntil(5_000) { scenario.viewModel().feedback.messages.value.any { it.text == "只接受局域网、.local 或本机 HTTPS 地址，不会连公网" } }
        }
    }

    @Test
    fun voiceFillsTheComposerInChineseAndSaysWhenTheDeviceCannot() {
        // The microphone permission and on-device recognition are set before launch, so the
        // quick-voice action can start listening once the app is unlocked.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
        launchApp(MainActivity.ACTION_QUICK_VOICE).use { scenario ->
            compose.enter()
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertEquals("zh-CN", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
            // One recognition result is fed to the latest recognizer. It becomes the composer
            // text, and saving books one entry.
            recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("午饭 35 元")) })
            compose.waitForIdle()
            assertEquals("午饭 35 元", scenario.viewModel().composer.session.value.text)
            compose.tap("保存")
            assertEquals(1, scenario.viewModel().services.ledger.peek { it.activeEntries().size })
        }
        // The second launch has on-device recognition turned off. The notice was accepted in the
        // first launch, so unlocking is enough, and the composer reports the voice input as
        // unavailable.
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        launchApp(MainActivity.ACTION_QUICK_VOICE).use {
            compose.unlock()
            compose.onNodeWithText("设备端语音不可用").assertIsDisplayed()
        }
    }
}
