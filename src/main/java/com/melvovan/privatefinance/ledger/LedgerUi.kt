/*
 * LedgerUi turns a LedgerBook and a BackupStatus into one flat LedgerUiState of preformatted
 * strings, floats and ids for the screen. It first fixes day and month windows in a single time
 * zone from the given instant. It then queries the book's period reports, pending drafts, active
 * entries and accounts, and formats each result with money. The object holds no mutable state, so
 * from gives the same result for the same book, backup, now and budget.
 */
package com.melvovan.privatefinance.ledger

import com.melvovan.privatefinance.sync.BackupStatus
import com.melvovan.privatefinance.sync.WebDavBackup
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs

/** 核心聚合 → 扁平 UI 模型；账户余额使用 nativeBalance。 */
object LedgerUi {
    /**
     * Every day and month boundary and every displayed time uses this fixed zone, not the device's
     * default, so a day always runs from midnight to midnight in that zone.
     */
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    private val timeFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(zone)
    private val dayFormat: DateTimeFormatter =
        DateTimeFormatter.ofPattern("MM月dd日").withZone(zone)

    /**
     * The arguments to LedgerUiState are positional, so their order must match its constructor.
     * The book is queried many times here, and budget only reaches planSnapshot.
     */
    fun from(book: LedgerBook, backup: BackupStatus, now: Long = System.currentTimeMillis(), budget: BigDecimal? = null): LedgerUiState {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val monthStartDate = today.withDayOfMonth(1)
        // monthEnd is midnight on the first of next month. For example, a now on 15 March gives
        // the window 1 March 00:00 to 1 April 00:00.
        val monthStart = monthStartDate.atStartOfDay(zone).toInstant().toEpochMilli()
        val monthEnd = monthStartDate.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val monthly = book.periodReport(monthStart, monthEnd)
        // Each category's percent is its share of the month's expense, rounded to one decimal, so
        // 30 of 120 gives 25.0. When expense is zero or negative the percent is 0, which avoids
        // dividing by zero.
        val monthlyCategories = monthly.categories.map { (name, amount) ->
            ReportCategoryUi(name, amount.toFloat(), money(amount),
                if (monthly.expense.signum() > 0) amount.multiply(BigDecimal(100)).divide(monthly.expense, 1, RoundingMode.HALF_EVEN).toFloat() else 0f)
        }
        // 近 7 天与近 6 个月的汇总区间
        val dailyFrom = today.minusDays(6).atStartOfDay(zone).toInstant().toEpochMilli()
        // dailyFrom is six days before today and reportUntil is tomorrow's midnight, so the window
        // covers seven days including today. monthlyFrom is five months back, so with monthEnd it
        // spans six calendar months including the current one.
        val monthlyFrom = monthStartDate.minusMonths(5).atStartOfDay(zone).toInstant().toEpochMilli()
        val reportUntil = today.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        val daysReport = book.periodReport(dailyFrom, reportUntil)
        val monthsReport = book.periodReport(monthlyFrom, monthEnd)
        // The plan is driven by this month's expense and the optional budget.
        val plan = book.planSnapshot(monthly.expense, budget, now, zone)
        return LedgerUiState(
            money(book.netWorthReporting()),
            money(monthly.income),
            money(monthly.expense),
            monthly.savingsRate?.multiply(BigDecimal(100))?.setScale(1, RoundingMode.HALF_EVEN)?.toPlainString()?.plus("%")
                ?: "—",
            book.pendingDrafts().map { draft ->
                val preview = runCatching { book.preview(draft.input) }.getOrNull()
                // If preview throws, runCatching gives null. The row then has no legs, and
                // balanced is false.
                val postings = preview?.postings ?: emptyList()
                // A draft is flagged as a possible duplicate of the first active entry that
                // matches all of these: the same non-blank counterparty, the same type, an
                // occurredAt within 120000 ms (two minutes), and an asset or liability posting
                // whose absolute amount equals the draft amount. compareTo is used so that 12.5
                // and 12.50 match.
                val duplicate = book.activeEntries().firstOrNull { entry ->
                    draft.input.counterparty?.isNotBlank() == true &&
                        entry.counterparty == draft.input.counterparty &&
                        entry.transactionType == draft.input.transactionType &&
                        abs(entry.occurredAt - draft.input.occurredAt) <= 120_000 &&
                        entry.postings.any { it.account.kind in setOf("asset", "liability") && it.amount.abs().compareTo(draft.input.amount) == 0 }
                }
                // balanced needs all of the following. The preview must succeed. The reporting
                // amounts must sum to within 0.0001 of zero. The source account must exist and not
                // be archived, since a missing account makes the safe call null and the check
                // false. A transfer also needs a non-blank destination that differs from the
                // source.
                PendingRow(
                    id = draft.input.id,
                    title = draft.input.counterparty ?: draft.input.description ?: draft.input.transactionType,
                    amount = "¥ ${money(draft.input.amount)}",
                    source = if (draft.source == "notification") "支付通知 · 请核对" else draft.source,
                    legs = postings.map { "${if (it.reportingAmount.signum() < 0) "贷" else "借"} ${it.account.name}  ${money(it.reportingAmount.abs())}" },
                    balanced = preview != null &&
                        postings.fold(BigDecimal.ZERO) { sum, posting -> sum.add(posting.reportingAmount) }.abs() <= BigDecimal("0.0001") &&
                        book.accounts[draft.input.sourceAccountId]?.isArchived == false &&
                        (draft.input.transactionType != "transfer" || !draft.input.destinationAccountId.isNullOrBlank() && draft.input.destinationAccountId != draft.input.sourceAccountId),
                    accountLabel = book.accounts[draft.input.sourceAccountId]?.name ?: "账户待补充",
                    categoryLabel = draft.input.category?.ifBlank { "分类待补充" } ?: "分类待补充",
                    dateLabel = timeFormat.format(Instant.ofEpochMilli(draft.input.occurredAt)),
                    duplicateEntryId = duplicate?.id,
                )
            },
            book.activeEntries().sortedByDescending { it.occurredAt }.map { entry ->
                val displayAmount = entry.postings.filter { it.account.kind in setOf("expense", "income") }
                    .fold(BigDecimal.ZERO) { acc, posting -> acc.add(posting.reportingAmount.abs()) }
                // Uses the native amount of the first negative posting, not its reporting amount,
                // and falls back to zero when there is none. displayAmount instead sums the
                // absolute reporting amounts of the income and expense postings.
                val transferAmount = entry.postings.firstOrNull { it.amount.signum() < 0 }?.amount?.abs() ?: BigDecimal.ZERO
                // For example, income of 50 shows "+¥ 50.00". A transfer moving 200 shows "¥
                // 200.00". Any type not listed falls through to a minus sign.
                val amountText = when (entry.transactionType) {
                    "income", "refund", "dividend" -> "+¥ ${money(displayAmount)}"
                    "transfer" -> "¥ ${money(transferAmount)}"
                    "opening", "balance_decrease" -> "调整 ¥ ${money(transferAmount)}"
                    else -> "-¥ ${money(displayAmount)}"
                }
                // amountText fills two positional slots. The account label is the first asset or
                // liability posting's account, or empty if there is none. Expense legs are grouped
                // by account name without the "支出:" prefix, and their signed reporting amounts are
                // summed.
                EntryRowUi(
                    entry.id,
                    entry.counterparty ?: entry.description,
                    amountText,
                    timeFormat.format(Instant.ofEpochMilli(entry.occurredAt)),
                    dayFormat.format(Instant.ofEpochMilli(entry.occurredAt)),
                    amountText,
                    entry.postings.firstOrNull { it.account.kind in setOf("asset", "liability") }?.account?.name ?: "",
                    entry.occurredAt,
                    entry.postings.filter { it.account.kind == "expense" }
                        .groupBy { it.account.name.removePrefix("支出:") }
                        .mapValues { (_, postings) -> money(postings.fold(BigDecimal.ZERO) { acc, p -> acc.add(p.reportingAmount) }) },
                    entry.postings.map {
                        "${if (it.reportingAmount.signum() < 0) "贷" else "借"} ${it.account.name}  ${money(it.reportingAmount.abs())}"
                    },
                )
            },
            book.accounts.values.filter { it.kind in setOf("asset", "liability") && !it.isArchived }.sortedBy { it.sortOrder }.map {
                // The balance is in the account's native units, not in the reporting units used
                // for net worth, so a foreign account is labelled with its own currency.
                AccountRowUi(it.id, it.name, "${if (it.currency == "CNY") "¥" else it.currency} ${money(book.nativeBalance(it.id))}", "", it.kind)
            },
            monthlyCategories.map { it.name to "${it.amountText} · ${it.percent.toPlainPercent()}" },
            (6L downTo 0L).map { daysAgo ->
                val day = today.minusDays(daysAgo)
                // Each of the seven days runs its own report query. Points go oldest first, and
                // the last one is labelled as today.
                val report = book.periodReport(day.atStartOfDay(zone).toInstant().toEpochMilli(), day.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli())
                reportPoint(
                    label = if (daysAgo == 0L) "今天" else "${day.dayOfMonth}日",
                    fullLabel = "${day.monthValue}月${day.dayOfMonth}日",
                    report = report,
                )
            },
            (5L downTo 0L).map { monthsAgo ->
                val month = monthStartDate.minusMonths(monthsAgo)
                // Six monthly points, oldest first, each covering one whole calendar month.
                val report = book.periodReport(month.atStartOfDay(zone).toInstant().toEpochMilli(), month.plusMonths(1).atStartOfDay(zone).toInstant().toEpochMilli())
                reportPoint(
                    label = "${month.monthValue}月",
                    fullLabel = "${month.year}年${month.monthValue}月",
                    report = report,
                )
            },
            monthlyCategories,
            categoryRows(daysReport),
            categoryRows(monthsReport),
            money(daysReport.expense),
            money(monthsReport.expense),
            reportUntil,
            dailyFrom,
            monthlyFrom,
            monthEnd,
            book.seq(),
            backup.lastSyncedSeq,
            backup.pendingUpload,
            if (!backup.configured) "未配置备份" else WebDavBackup.formatInstant(backup.lastSuccessAt),
            backup.unsyncedDays,
            backup.warning,
            backup.configured,
            plan.remaining,
            plan.daily,
            plan.detail,
            book.defaultSourceAccountId("expense", "CNY"),
        )
    }

    /**
     * Computes the same one-decimal share of expense as the monthly categories, for any report.
     */
    private fun categoryRows(report: PeriodReport): List<ReportCategoryUi> = report.categories.map { (name, amount) ->
        ReportCategoryUi(name, amount.toFloat(), money(amount),
            if (report.expense.signum() > 0) amount.multiply(BigDecimal(100)).divide(report.expense, 1, RoundingMode.HALF_EVEN).toFloat() else 0f)
    }

    /**
     * Always gives two decimals with comma grouping. US symbols keep the decimal point a dot in
     * any default locale. For example, 1234.5 becomes "1,234.50", and half-even rounding turns
     * 2.345 into "2.34". A new formatter is built on every call, so no formatter instance is
     * shared between calls.
     */
    fun money(value: BigDecimal): String =
        DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US)).apply {
            roundingMode = RoundingMode.HALF_EVEN
        }.format(value)

    private fun reportPoint(label: String, fullLabel: String, report: PeriodReport): ReportPointUi = ReportPointUi(
        label = label,
        fullLabel = fullLabel,
        income = report.income.toFloat(),
        expense = report.expense.toFloat(),
        incomeText = money(report.income),
        expenseText = money(report.expense),
    )

    /**
     * Goes through Float.toString so that the float's short decimal text is what gets rounded, not
     * its binary value. toPlainString avoids exponent notation, so 25.0f renders as "25.0%".
     */
    private fun Float.toPlainPercent(): String =
        BigDecimal(toString()).setScale(1, RoundingMode.HALF_EVEN).toPlainString() + "%"
}
