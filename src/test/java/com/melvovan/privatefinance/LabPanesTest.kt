/*
 * Robolectric tests of the lab panes. They feed payment notifications straight into
 * PaymentNotificationListener.handle, then check that a source switch stops new drafts, that a
 * template learned from confirmed drafts fills in the category of the next one, and that the plain
 * build's missing parts, image replay and learning-data export behave as shown. Notifications are
 * posted and drafts confirmed before or during the UI steps, and results are read from the ledger
 * through the view model's services.
 */
package com.melvovan.privatefinance

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.melvovan.privatefinance.notify.PaymentNotificationListener
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LabPanesTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall()).around(compose)

    /** Android's part: a WeChat payment notification handed to the listener. */
    private fun post(text: String, id: Int) = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The service is created by Robolectric but never bound as a notification listener, so
        // each notification reaches handle directly.
        val listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
        val notification = Notification.Builder(context, "pay").setContentTitle("微信支付").setContentText(text).build()
        // The id given here is the notification id. A later post that reuses an id is treated as a
        // revision of the earlier draft.
        listener.handle(StatusBarNotification("com.tencent.mm", "com.tencent.mm", id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()))
    }

    @Test
    fun theAutoBookkeepingPaneShowsOutcomesAndItsSwitchesStopASource() {
        launchApp().use { scenario ->
            compose.enter()
            post("已支付¥32.50，商户：食堂", 1)
            compose.tap("自动记账")
            compose.see("微信 · 已进入待核对")
            // Tapping 微信 switches that source off, so the notification with id 2 adds no draft and
            // the count stays 1.
            compose.tap("微信")
            post("已支付¥9.00，商户：书店", 2)
            assertEquals(1, scenario.viewModel().services.ledger.peek { it.drafts.size })
        }
    }

    @Test
    fun aTemplateEnabledInTheLabCategorisesTheNextNotification() {
        launchApp().use { scenario ->
            val services = scenario.viewModel().services
            // Five 食堂 payments and one elsewhere, each confirmed by the user with its category.
            (1..6).forEach { n -> post("已支付¥${20 + n}.00，商户：${if (n < 6) "食堂" else "便利店"}", 10 + n) }
            // Each pending draft gets its category and is confirmed inside withBook before unlock.
            // The learning pane then has five confirmed 食堂 → 餐饮 samples to offer.
            services.ledger.withBook { book ->
                book.pendingDrafts().forEach { draft ->
                    book.updateDraft(draft.input.id, draft.input.copy(category = if (draft.input.counterparty == "食堂") "餐饮" else "日用"))
                    book.confirmDraft(draft.input.id)
                }
            }
            compose.enter()
            compose.tap("实验室")
            compose.tap("学习")
            // 启用 turns on the learned template, which the pane confirms with 已启用.
            compose.tap("启用")
            compose.see("已启用")
            post("已支付¥30.00，商户：食堂", 3)
            // The next 食堂 payment arrives already filed under 餐饮.
            assertEquals("餐饮", services.ledger.peek { it.pendingDrafts().single().input.category })
            // The rule's category kept the draft's event, so a revision is matched to it, not booked again.
            post("已支付¥31.00，商户：食堂", 3)
            assertEquals(1, services.ledger.peek { it.pendingDrafts().size })
        }
    }

    @Test
    fun theLabShowsThePlainBuildPartsReplaysAPickedImageAndExportsLearning() {
        launchApp().use { scenario ->
            compose.enter()
            compose.tap("实验室")
            compose.see("端侧模型：普通版不包含端侧模型运行库和权重")
            compose.see("本地 OCR：普通版未包含本地 OCR")
            compose.see("无障碍采集：普通版不包含无障碍采集服务")
            compose.tap("负样本记忆")
            // After the tap on 负样本记忆, the stored learning settings show negative memory turned
            // off.
            assertEquals(false, scenario.viewModel().learningSettings.load().negativeMemoryEnabled)
            compose.tap("识别")
            compose.tap("选择图片")
            // The pending image-picker request is answered with a content URI, which starts a
            // replay of that image.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/7")))
            }
            compose.waitForIdle()
            assertEquals("content://media/external/images/7", scenario.viewModel().recognitionReplay.value.imageRef)
            compose.onNodeWithText("知道了").performClick()
            // After the message is dismissed, back returns from the 识别 pane so that 学习 can be
            // opened.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.tap("学习")
            compose.tap("导出学习数据")
            val out = File(Files.createTempDirectory("learning").toFile(), "learning.json")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(out)))
            }
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("已导出学习数据")).fetchSemanticsNodes().isNotEmpty() }
            // The exported JSON carries the schema marker private-finance-learning/1.
            assertTrue(out.readText().contains("\"schema\":\"private-finance-learning/1\""))
        }
    }
}
