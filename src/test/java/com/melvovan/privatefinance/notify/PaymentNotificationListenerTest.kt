/*
 * Drives PaymentNotificationListener and TrustedNotificationIntake with notifications built under
 * Robolectric, then checks what lands in the ledger. post builds a StatusBarNotification and hands
 * it straight to the listener's handle, and book reads the services' ledger through peek. The
 * tests cover draft creation and revision, per-source settings, auto posting, revisions keyed by
 * event, and the reason codes for noise and conflicting direction.
 */
package com.melvovan.privatefinance.notify

import android.app.Application
import android.app.Notification
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.melvovan.privatefinance.AppServices
import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.recognition.core.RecognitionCandidateCurrency
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubAndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class PaymentNotificationListenerTest {
    private val context: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var services: AppServices
    private lateinit var listener: PaymentNotificationListener

    @Before
    fun start() {
        // The keystore stub is installed before AppServices.of and the listener service are built.
        StubAndroidKeyStore.install()
        services = AppServices.of(context)
        // create() runs the service's onCreate. The tests then call handle directly rather than
        // going through the system.
        listener = Robolectric.buildService(PaymentNotificationListener::class.java).create().get()
    }

    /** Android's part: a posted notification with its extras. */
    private fun post(pkg: String, title: String, text: String, id: Int = 1, at: Long = 1_765_000_000_000L) = runBlocking {
        val notification = Notification.Builder(context, "pay").setContentTitle(title).setContentText(text).build()
        // Constructor arguments: package, op package, id, no tag, uid 0, pid 0, the notification,
        // the current user, no group key, post time.
        listener.handle(StatusBarNotification(pkg, pkg, id, null, 0, 0, notification, Process.myUserHandle(), null, at))
    }

    private fun <T> book(block: (LedgerBook) -> T) = services.ledger.peek { block(it) }

    @Test
    fun aWechatPaymentBecomesOnePendingDraftAndARevisionUpdatesIt() {
        post("com.tencent.mm", "微信支付", "已支付¥32.50，商户：食堂")
        val draft = book { it.pendingDrafts().single() }
        assertEquals(0, BigDecimal("32.50").compareTo(draft.input.amount))
        assertEquals("食堂", draft.input.counterparty)
        // The identical text again leaves a single draft.
        post("com.tencent.mm", "微信支付", "已支付¥32.50，商户：食堂")
        assertEquals(1, book { it.drafts.size })
        // Same package and id with a new amount changes the existing draft instead of adding one.
        post("com.tencent.mm", "微信支付", "已支付¥35.00，商户：食堂")
        val updated = book { it.pendingDrafts().single() }
        assertEquals(0, BigDecimal("35").compareTo(updated.input.amount))
        assertTrue(services.notificationHealth.snapshot.value.lastRecognizedAt != null)
    }

    @Test
    fun smsIsReadDisabledSourcesAreSkippedAndAutoPostPosts() {
        // SMS reading starts off, so this message creates no draft.
        post("com.android.mms", "95588", "您尾号1234的账户支出人民币60.00元", id = 5)
        assertEquals(0, book { it.drafts.size })
        services.autoSettings.update(services.autoSettings.state.value.copy(sms = true))
        post("com.android.mms", "95588", "您尾号1234的账户支出人民币120.00元", id = 2)
        assertEquals(0, BigDecimal("120").compareTo(book { it.pendingDrafts().single() }.input.amount))
        // With WeChat turned off its payment is skipped. autoPost makes the Alipay payment an
        // entry instead of a draft, so the SMS draft stays the only draft.
        services.autoSettings.update(services.autoSettings.state.value.copy(wechat = false, autoPost = true))
        post("com.tencent.mm", "微信支付", "已支付¥8.00，商户：书店", id = 3)
        assertEquals(1, book { it.drafts.size })
        post("com.eg.android.AlipayGphone", "支付宝", "付款成功，付款金额¥25.00，商户：便利店，余额支付", id = 4)
        assertEquals(listOf("便利店"), book { it.activeEntries().map { entry -> entry.counterparty } })
    }

    @Test
    fun anEventRevisionUpdatesTheNotificationsOwnDraftNotTheModelCandidates() {
        // A book with no log directory, separate from the services' ledger.
        val book = LedgerBook("device-a")
        val settings = services.autoSettings.state.value
        val templates = context.assets.open("notification_templates.json").use { it.readBytes().decodeToString() }
        // A model candidate draft for 30.00 is committed first, under event key k1 at revision 1.
        TrustedNotificationIntake.commitModelProposal(book, settings, ModelProposal("微信", 0, "30.00", "expense", "食堂", "d0",
            RecognitionCandidateCurrency.Cny, candidateId = "c1", eventKey = "k1", eventRevision = 1), IntakeResult("", "微信", 0))
        fun notify(amount: String, revision: Long) = TrustedNotificationIntake.commit(book, settings, TrustedNotificationIntake.classify(
            book, settings, "com.tencent.mm", "微信支付", listOf("已支付¥$amount，商户：食堂"), 0, templates, "k1", revision) as NotificationDecision.Ready)
        notify("30.00", 1)
        assertEquals("PENDING_UPDATED", notify("35.00", 2).reasonCode)
        // Revision 2 updated the notification's own draft to 35, while the model candidate keeps
        // 30.
        assertEquals(listOf("30", "35"), book.pendingDrafts().map { it.input.amount.stripTrailingZeros().toPlainString() })
    }

    @Test
    fun noiseIsHiddenAndDirectionFollowsTheEvidence() {
        val settings = services.autoSettings.state.value
        // A template that wrongly marks any WeChat text containing 支付 as income.
        val templates = """{"templates":[{"id":"wrong","packages":["com.tencent.mm"],"text_contains":["支付"],"direction":"income"}]}"""
        fun classify(text: String) = services.ledger.peek {
            (TrustedNotificationIntake.classify(it, settings, "com.tencent.mm", "微信支付", listOf(text), 0, templates) as NotificationDecision.Settled).result.reasonCode
        }
        assertEquals("NO_FINANCIAL_SIGNAL", services.ledger.peek {
            (TrustedNotificationIntake.classify(it, settings, "com.tencent.mm", "小明", listOf("晚上一起吃饭吗"), 0, templates) as NotificationDecision.Settled).result.reasonCode
        })
        // Outgoing payment text against the template's income direction is settled as a conflict.
        assertEquals("DIRECTION_CONFLICT", classify("已支付¥9.00"))
        // A failed payment status is settled rather than drafted.
        assertEquals("NON_FINANCIAL_STATUS", classify("支付失败¥9.00"))
        // The pay service's name in the title is no outgoing evidence for money received.
        post("com.tencent.mm", "微信支付", "已到账¥100.00，来自小明", id = 9)
        assertEquals("income", book { it.pendingDrafts().single() }.input.transactionType)
    }
}
