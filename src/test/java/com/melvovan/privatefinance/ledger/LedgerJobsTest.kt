/*
 * Exercises LedgerBook backed by a JsonlEventLog in a temporary directory, covering posting,
 * drafts, revocation, correction, reconciliation, reports, CSV export and the quick-entry parser.
 * Each book shares that directory and a fixed clock. A second book rebuilt with rebuildFromLog
 * shows what was persisted. LedgerIntake turns a QuickDraft into draft input or a posted entry,
 * and the book enforces the fingerprint and draft rules asserted here.
 */
package com.melvovan.privatefinance.ledger

import com.melvovan.privatefinance.quick.QuickDraft
import com.melvovan.privatefinance.quick.QuickEntryParser
import com.melvovan.privatefinance.sync.BackupStatus
import java.io.File
import java.math.BigDecimal
import java.nio.file.Files
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LedgerJobsTest {
    private val zone = ZoneId.of("Asia/Shanghai")
    /**
     * A fixed instant in the Shanghai zone feeds both the book's clock and the drafts, so month
     * reports and the daily budget come out the same on every run.
     */
    private val now = ZonedDateTime.of(2026, 12, 16, 12, 0, 0, 0, zone).toInstant()
    private val dir: File = Files.createTempDirectory("ledger").toFile()
    private val book = LedgerBook("device-a", JsonlEventLog(dir), clock = { now.toEpochMilli() })

    /**
     * Builds a CNY QuickDraft stamped now. The defaults make an expense with a category and a
     * counterparty, and the amount is passed as text.
     */
    private fun quick(amount: String, type: String = "expense", category: String? = "餐饮", counterparty: String? = "食堂") =
        QuickDraft(now.toString(), type, amount, "CNY", counterparty, category)

    @Test
    fun manualEntryIsPostedAndSurvivesAReloadOfTheLog() {
        val entry = LedgerIntake.postManual(book, quick("32.50"), book.defaultSourceAccountId("expense", "CNY"))
        // A second book over the same directory starts empty and rebuilds its state by replaying
        // the log.
        val reloaded = LedgerBook("device-a", JsonlEventLog(dir)).apply { rebuildFromLog() }
        assertEquals(entry, reloaded.entries.getValue(entry.id))
        // The expense leaves the 微信 account, so its balance is -32.50. stripTrailingZeros then
        // setScale(2) fixes the scale, because BigDecimal equality also compares scale.
        assertEquals(BigDecimal("-32.50"), reloaded.nativeBalance(reloaded.accounts.values.first { it.name == "微信" }.id).stripTrailingZeros().setScale(2))
    }

    @Test
    fun draftsAreRejectedRestoredAndConfirmed() {
        val draft = LedgerIntake.ingest(book, quick("12"), "notification")
        // Rejecting takes the draft off the pending list. Restoring brings it back so it can still
        // be confirmed.
        book.rejectDraft(draft.input.id)
        assertTrue(book.pendingDrafts().isEmpty())
        book.restoreDraft(draft.input.id)
        book.confirmDraft(draft.input.id)
        assertEquals(draft.input.id, book.activeEntries().single().draftId)
    }

    @Test
    fun aConfirmedFingerprintRefusesAThirdDraftAndTheLogStaysReadable() {
        // The input is built but not yet created. ensureDefaultAccounts runs first so that the
        // seeded account it names exists.
        val first = LedgerIntake.toDraftInput(quick("5"), "seed-微信")
        book.ensureDefaultAccounts()
        book.createDraft(first)
        book.rejectDraft(first.id)
        // Same fingerprint under a new id, accepted because the first draft is only rejected.
        val second = first.copy(id = "second")
        book.createDraft(second)
        book.confirmDraft(second.id)
        // Once a draft with this fingerprint is confirmed, creating another one throws.
        assertThrows(LedgerError::class.java) { book.createDraft(first.copy(id = "third")) }
        // The rejected first draft comes back after its twin was posted: confirming it is refused
        // before anything reaches the log.
        book.restoreDraft(first.id)
        assertThrows(LedgerError::class.java) { book.confirmDraft(first.id) }
        // Rebuilding a fresh book from the same directory must not throw after the refused steps.
        LedgerBook("device-a", JsonlEventLog(dir)).rebuildFromLog()
    }

    @Test
    fun aTornLastLineIsQuarantinedBeforeTheNextEventFollowsIt() {
        LedgerIntake.postManual(book, quick("10"), book.defaultSourceAccountId("expense", "CNY"))
        // The log keeps its events as files under events, and here there is exactly one.
        val file = File(dir, "events").listFiles()!!.single()
        // Appends a partial JSON record with no closing brace and no newline, as an interrupted
        // write would leave.
        file.appendText("""{"seq":99,"id":"torn""")
        LedgerIntake.postManual(book, quick("20"), book.defaultSourceAccountId("expense", "CNY"))
        // Replay sees both real entries and skips the torn bytes.
        assertEquals(2, LedgerBook("device-a", JsonlEventLog(dir)).apply { rebuildFromLog() }.activeEntries().size)
        assertTrue(File(dir, "interrupted-append-${file.name}.bin").exists())
    }

    @Test
    fun aForeignIncomeLandsInItsCurrencysAccountAndIsEditedInThatCurrency() {
        // 100 USD at rate 7.2 gives the reporting amount 720 (100 × 7.2).
        val usd = DraftInput("usd", "fp-usd", now.toEpochMilli(), "income", BigDecimal("100"), "USD", BigDecimal("720"), "7.2", "manual", now.toEpochMilli(), category = "工资")
        book.createDraft(usd)
        book.confirmDraft(usd.id)
        val entry = book.activeEntries().single()
        val account = entry.postings.first { it.account.kind == "asset" }.account
        assertEquals("银行卡 (USD)" to "USD", account.name to account.currency)
        // Correcting only the category must keep every posting's native and reporting amount, and
        // the original rate.
        val corrected = book.correctEntry(entry.id, book.inputForEntry(entry.id).copy(category = "奖金"))
        assertEquals(entry.postings.map { it.amount to it.reportingAmount }, corrected.postings.map { it.amount to it.reportingAmount })
        assertEquals("7.2", corrected.fxRate)
    }

    @Test
    fun aTemplateMustBalanceOnItsLossLegsToo() {
        // Builds a sale template whose loss leg puts the given sign before realized. The gain and
        // loss legs each apply only under their own condition.
        fun sale(lossSign: String) = TransactionTypeSpec("sale", "卖出", "investment", listOf("amount"), listOf(
            TemplateLeg(LegAccount("source"), "amount", reporting = "reporting"),
            TemplateLeg(LegAccount("system:持仓成本"), "-cost_reporting"),
            TemplateLeg(LegAccount("system:收入:投资收益"), "-realized", condition = "realized_gain"),
            TemplateLeg(LegAccount("system:投资损失"), "${lossSign}realized", condition = "realized_loss"),
        ))
        TemplateValidator.validate(sale("-"))
        // Without the minus the legs no longer balance when the loss condition holds, so
        // validation throws TemplateError.
        assertThrows(TemplateError::class.java) { TemplateValidator.validate(sale("")) }
    }

    @Test
    fun entriesAreRevokedRestoredAndCorrectedOntoRealAccounts() {
        val entry = LedgerIntake.postManual(book, quick("20"), book.defaultSourceAccountId("expense", "CNY"))
        book.revokeEntry(entry.id)
        assertTrue(book.activeEntries().isEmpty())
        book.restoreEntry(entry.id)
        // Correction replaces the entry with a new one holding 25 and the new category, so only
        // the corrected id stays active.
        val corrected = book.correctEntry(entry.id, book.inputForEntry(entry.id).copy(amount = BigDecimal("25"), category = "交通"))
        assertEquals(listOf(corrected.id), book.activeEntries().map { it.id })
        // No account with the preview: prefix may be left in the book after a correction.
        assertTrue(book.accounts.keys.none { it.startsWith("preview:") })
        val reloaded = LedgerBook("device-a", JsonlEventLog(dir)).apply { rebuildFromLog() }
        assertEquals(corrected, reloaded.entries.getValue(corrected.id))
    }

    @Test
    fun reconcilingAnAccountPostsTheDifferenceOnce() {
        book.ensureDefaultAccounts()
        // The account starts at zero, so the first call posts +100.00. The second posts -19.50 to
        // reach 80.50.
        assertNotNull(book.reconcileAccount("seed-银行卡", BigDecimal("100.00"), now.toEpochMilli()))
        assertNotNull(book.reconcileAccount("seed-银行卡", BigDecimal("80.50"), now.toEpochMilli()))
        // A balance that already matches posts nothing and returns null.
        assertNull(book.reconcileAccount("seed-银行卡", BigDecimal("80.50"), now.toEpochMilli()))
        assertEquals(0, BigDecimal("80.50").compareTo(book.nativeBalance("seed-银行卡")))
        // A target with three decimals is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { book.reconcileAccount("seed-银行卡", BigDecimal("1.234"), 0) }
    }

    @Test
    fun reportsAndBudgetPlanFollowTheMonth() {
        val source = book.defaultSourceAccountId("expense", "CNY")
        LedgerIntake.postManual(book, quick("8000", "income", "工资", "公司"), source)
        LedgerIntake.postManual(book, quick("2000"), source)
        val start = now.atZone(zone).withDayOfMonth(1).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()
        // The end is one millisecond past now, so entries stamped at now fall inside the period.
        val report = book.periodReport(start, now.toEpochMilli() + 1)
        // Income 8000 and expense 2000 give (8000 - 2000) / 8000 = 0.75.
        assertEquals(0, BigDecimal("0.75").compareTo(report.savingsRate))
        val plan = book.planSnapshot(report.expense, BigDecimal("3000"), now.toEpochMilli(), zone)
        // Budget 3000 minus the 2000 spent leaves 1000.00. Spread over the 16 days left in the
        // month, counting today, that is 62.50 a day.
        assertEquals("1000.00", plan.remaining)
        assertEquals("62.50", plan.daily)
        val ui = LedgerUi.from(book, BackupStatus(0, book.seq(), book.seq(), null, 0, false, false), now.toEpochMilli(), BigDecimal("3000"))
        // Month income carries a thousands separator, while the remaining budget does not.
        assertEquals("8,000.00", ui.monthIncome)
        assertEquals("1000.00", ui.remainingBudget)
        assertEquals("未配置备份", ui.lastSyncLabel)
    }

    @Test
    fun csvExportCarriesTheAmountOfEveryEntryKind() {
        LedgerIntake.postManual(book, quick("32.50"), book.defaultSourceAccountId("expense", "CNY"))
        book.reconcileAccount("seed-银行卡", BigDecimal("100"), now.toEpochMilli())
        LedgerIntake.postManual(book, quick("40", "transfer", null, "还款"), "seed-银行卡", "seed-现金")
        // Drops the header row and blank lines, then splits each row on commas. Column 1 holds the
        // kind and column 2 the amount.
        val rows = LedgerExport.csv(book).lines().drop(1).filter { it.isNotEmpty() }.map { it.split(",") }
        // Reconciliation appears as an opening entry, and every amount is written with two
        // decimals.
        assertEquals(listOf("expense" to "32.50", "opening" to "100.00", "transfer" to "40.00"), rows.map { it[1] to it[2] }.sortedBy { it.first })
    }

    @Test
    fun quickEntryParserReadsPhrasesAndRefusesTextWithoutAmount() {
        val lunch = QuickEntryParser.parse("午饭 35.5元")
        assertEquals(listOf("expense", "35.5", "CNY", "餐饮", "午饭"), listOf(lunch.transaction_type, lunch.amount, lunch.currency, lunch.category, lunch.counterparty))
        val salary = QuickEntryParser.parse("收到工资 8000 美元")
        assertEquals(listOf("income", "USD", "工资"), listOf(salary.transaction_type, salary.currency, salary.category))
        // Text without a number fails with IllegalStateException carrying this message.
        assertEquals("没有识别到金额", assertThrows(IllegalStateException::class.java) { QuickEntryParser.parse("午饭") }.message)
    }
}
