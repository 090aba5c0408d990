/*
 * Robolectric tests of the remote-model path, run against a ModelServerStub that accepts one
 * token. They cover connection tests and authorisation, model profiles, screenshot recognition
 * into drafts, currency refusal, negative memory, revoking while a screenshot is being read, rules
 * learned from the model's verdicts, and category completion. Screenshots are rendered with AWT,
 * stored in MediaStore and shared through an ACTION_SEND intent, and the tests that draw images
 * run in native graphics mode. The model authorisation made in the first launch carries over to
 * later launches, which only unlock.
 */
package com.melvovan.privatefinance

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.content.ContentValues
import android.provider.MediaStore
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.notify.PaymentNotificationListener
import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.ui.LAB_MODEL
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.ModelServerStub

@RunWith(RobolectricTestRunner::class)
class RemoteModelTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall()).around(compose)

    /**
     * The token the server accepts; authorise sends it unless the caller passes another one.
     */
    private val token = "device-token-0123456789abcdef"
    private val server = ModelServerStub(token)

    @After
    fun stop() = server.close()

    /** Waits for the message, then dismisses it as the user does. */
    private fun waitForMessage(text: String) {
        // Model requests finish asynchronously, so the message is polled by substring for up to 10
        // s.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("知道了").performClick()
    }

    /** The user's steps on the 模型 page: address, token, 测试连接, 授权. */
    private fun authorise(withToken: String = token) {
        compose.tap("实验室")
        compose.tap("模型")
        compose.onNodeWithText("服务地址（HTTPS）").performTextInput(server.url)
        compose.onNodeWithText("设备令牌或 API Key").performTextInput(withToken)
        compose.tap("测试连接")
    }

    /** 授权 after a passing connection test. */
    private fun authorised() {
        authorise()
        waitForMessage("连接测试通过")
        compose.tap("授权")
        waitForMessage("已授权远程模型")
    }

    /** A screenshot shared from the gallery: the lines drawn on white with the machine's CJK font. */
    private fun share(vararg lines: String): Intent {
        // The height grows with the number of lines. For 3 lines it is 60 + 3 × 90 = 330 px, with
        // baselines at 90, 180 and 270.
        val image = BufferedImage(720, 60 + lines.size * 90, BufferedImage.TYPE_INT_RGB)
        with(image.createGraphics()) {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            // The CJK font is loaded from an absolute path on the machine running the tests, at
            // size 40.
            font = Font.createFont(Font.TRUETYPE_FONT, File("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc")).deriveFont(40f)
            lines.forEachIndexed { index, line -> drawString(line, 60, 90 + index * 90) }
        }
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Saved to the gallery as a screenshot app does.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "screenshot.jpg")
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        })!!
        context.contentResolver.openOutputStream(uri)!!.use { it.write(jpeg) }
        // The intent is only built here; callers launch it or take its EXTRA_STREAM.
        return Intent(context, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
    }

    /** Shares a payment screenshot after the model was authorised, and sees its draft. */
    private fun sharedPaymentBecomesADraft() {
        ActivityScenario.launch<MainActivity>(share("支付成功", "付款 32.50元", "商户：星光咖啡")).use { scenario ->
            compose.unlock()
            waitForMessage("截图已识别，待核对")
            // single() also asserts that exactly one draft is pending.
            val draft = scenario.viewModel().services.ledger.peek { it.pendingDrafts().single().input }
            assertEquals(0, draft.amount.compareTo(BigDecimal("32.50")))
            assertEquals("星光咖啡", draft.counterparty)
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aSharedPaymentScreenshotIsReadByTheModelAndOneWithNoPaymentIsIgnoredThenRemembered() {
        launchApp().use {
            compose.enter()
            authorised()
        }
        sharedPaymentBecomesADraft()
        ActivityScenario.launch<MainActivity>(share("会议纪要", "周三下午三点")).use { scenario ->
            compose.unlock()
            waitForMessage("截图未识别出交易")
            // The image with no payment in it adds no draft, so the count stays at the 1 left by
            // the earlier share.
            assertEquals(1, scenario.viewModel().services.ledger.peek { it.pendingDrafts().size })
        }
        // The same picture again: the negative memory skips it, with no model left to ask.
        server.close()
        ActivityScenario.launch<MainActivity>(share("会议纪要", "周三下午三点")).use {
            compose.unlock()
            waitForMessage("截图已跳过：负样本记忆命中")
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aScreenshotInAnotherCurrencyMakesNoDraftAndOneFromAKnownCounterpartyTakesItsCategory() {
        launchApp().use { scenario ->
            scenario.viewModel().services.ledger.withBook { book ->
                repeat(2) { LedgerIntake.ingest(book, QuickDraft("2026-12-1${it}T04:00:00Z", "expense", "30", "CNY", "星光咖啡", "餐饮"), "notification") }
            }
            compose.enter()
            compose.tap("入账")
            compose.onNodeWithText("知道了").performClick()
            compose.tap("入账")
            compose.onNodeWithText("知道了").performClick()
            authorised()
        }
        ActivityScenario.launch<MainActivity>(share("支付成功", "付款 USD 12.00", "商户：蓝瓶咖啡")).use { scenario ->
            compose.unlock()
            // A USD amount is refused with a message, and no draft is made.
            waitForMessage("暂不支持币种 USD")
            assertTrue(scenario.viewModel().services.ledger.peek { it.pendingDrafts().isEmpty() })
        }
        ActivityScenario.launch<MainActivity>(share("支付成功", "付款 32.50元", "商户：星光咖啡")).use { scenario ->
            compose.unlock()
            waitForMessage("截图已识别，待核对")
            // The new 星光咖啡 draft takes 餐饮 from the confirmed entries.
            assertEquals("餐饮", scenario.viewModel().services.ledger.peek { it.pendingDrafts().single().input.category })
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun revokingTheModelWhileAScreenshotIsReadStopsTheReplay() {
        launchApp().use { scenario ->
            compose.enter()
            authorised()
            val model = scenario.viewModel()
            // share() is used here only to store the image; its URI is handed to the view model
            // directly, without launching an activity.
            val uri = share("支付成功", "付款 32.50元").getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
            // The replay starts at once and waits on the model; 撤销授权 comes before its next stage.
            model.acceptSharedImage(uri.toString())
            model.revokeRemote()
            waitForMessage("已撤销远程模型授权")
            // The replay that was waiting on the model stops with the configuration-changed
            // reason, is no longer running, and leaves no draft.
            waitForMessage("截图识别失败：识别配置已变化")
            assertEquals(false, model.recognitionReplay.value.running)
            assertEquals("识别配置已变化", model.recognitionReplay.value.summary)
            assertTrue(model.services.ledger.peek { it.pendingDrafts().isEmpty() })
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCustomModelPassesTheTextAndImageTestsAndReadsASharedScreenshot() {
        launchApp().use {
            compose.enter()
            compose.tap("实验室")
            compose.tap("模型")
            compose.tap("自定义模型（OpenAI 兼容）")
            compose.onNodeWithText("模型名称").performTextInput("stand-in")
            // The custom profile takes a model name and an address ending in /v1. It must pass
            // both 测试连接 and 测试图片 before 授权.
            compose.onNodeWithText("服务地址（HTTPS）").performTextInput("${server.url}/v1")
            compose.onNodeWithText("设备令牌或 API Key").performTextInput(token)
            compose.tap("测试连接")
            waitForMessage("连接测试通过")
            compose.tap("测试图片")
            waitForMessage("图片测试通过")
            compose.tap("授权")
            waitForMessage("已授权远程模型")
        }
        sharedPaymentBecomesADraft()
    }

    @Test
    fun theConnectionIsTestedAndAuthorisedAndAWrongTokenIsRefused() {
        launchApp().use { scenario ->
            compose.enter()
            authorise(withToken = "wrong-token-0123456789abcdef")
            waitForMessage("鉴权失败（HTTP 401）")
            // The token is corrected through the view model's input state instead of being retyped
            // in the field.
            scenario.viewModel().remoteTokenInput.value = token
            compose.tap("测试连接")
            waitForMessage("连接测试通过")
            compose.tap("授权")
            waitForMessage("已授权远程模型")
            val model = scenario.viewModel()
            assertTrue(model.remoteConfig.value.authorized)
            // The authorised config records the server's identity.
            assertEquals(server.identity, model.remoteConfig.value.serverIdentity)
            // A second profile starts unauthorised; switching back restores the first.
            compose.tap("新建配置")
            assertEquals(false, model.remoteConfig.value.authorized)
            compose.tap("切换")
            assertTrue(model.remoteConfig.value.authorized)
        }
    }

    @Test
    fun aRuleIsLearnedFromTheModelsVerdictsAndOnceEnabledReadsWithoutIt() {
        launchApp().use { scenario ->
            val services = scenario.viewModel().services
            compose.enter()
            authorised()
            // Turns on the `other` and `remoteModel` switches, so notifications from an app with
            // no known source are sent to the model.
            services.autoSettings.update(services.autoSettings.state.value.copy(other = true, remoteModel = true))
            val context = ApplicationProvider.getApplicationContext<Application>()
            val listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
            // Posts a notification titled 商城 from com.example.shop with the given id.
            fun post(id: Int, text: String) = runBlocking {
                val notification = Notification.Builder(context, "shop").setContentTitle("商城").setContentText(text).build()
                listener.handle(StatusBarNotification("com.example.shop", "com.example.shop", id, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis()))
            }
            // The first proposes the rule; five more payments and one bill are its shadow samples.
            (1..6).forEach { post(it, "支付成功，付款金额¥${10 + it}.00") }
            post(7, "本月账单 ¥300.00 待还")
            // Back leaves the 模型 pane for the lab. The 学习 pane then shows one learned rule and one
            // negative memory, the bill.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.tap("学习")
            compose.see("学到的规则 1 条 · 负样本记忆 1 条 · 相似记忆 0 条")
            compose.tap("启用")
            // With the model gone, the enabled rule reads the next payment.
            server.close()
            // With the server closed, the enabled rule still books the 42.00 payment. The first
            // listed outcome says the model was not asked.
            post(8, "支付成功，付款金额¥42.00")
            assertTrue(services.ledger.peek { book -> book.pendingDrafts().any { it.input.amount.compareTo(BigDecimal("42")) == 0 } })
            assertTrue(services.notificationHealth.snapshot.value.outcomes.first().message.startsWith("已学规则识别，未请求模型"))
        }
    }

    @Test
    fun aDraftsCategoryIsCompletedByTheModelAndANotificationTheRulesCannotReadGoesToIt() {
        launchApp().use { scenario ->
            val services = scenario.viewModel().services
            // A manual draft with no category, which 补全分类 fills in through the model.
            services.ledger.withBook { LedgerIntake.ingest(it, QuickDraft("2026-12-16T04:00:00Z", "expense", "26", "CNY", "食堂"), "manual") }
            compose.enter()
            authorised()
            // Two back presses return from the model pane to the overview, where the 补全分类 button
            // is tapped.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed(); it.onBackPressedDispatcher.onBackPressed() }
            compose.tap("补全分类")
            waitForMessage("已按模型识别补全分类：餐饮")
            assertEquals("餐饮", services.ledger.peek { it.pendingDrafts().single().input.category })

            services.autoSettings.update(services.autoSettings.state.value.copy(other = true, remoteModel = true))
            val context = ApplicationProvider.getApplicationContext<Application>()
            val listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
            val notification = Notification.Builder(context, "bank").setContentTitle("消费提醒").setContentText("您在食堂消费 18.00 元，交易成功").build()
            // A bank notification that no rule reads goes to the model and still becomes an 18.00
            // draft.
            runBlocking { listener.handle(StatusBarNotification("com.example.bank", "com.example.bank", 9, null, 0, 0, notification, Process.myUserHandle(), null, System.currentTimeMillis())) }
            assertTrue(services.ledger.peek { book -> book.pendingDrafts().any { it.input.amount.compareTo(BigDecimal("18")) == 0 } })
        }
    }
}
