/*
 * Builds DraftInput values from parsed QuickDraft fields and writes them into a LedgerBook, either
 * as a pending draft (ingest) or as a draft confirmed straight into a posted entry (postManual).
 * The default source account comes from defaultSourceAccountId. It seeds the channel accounts
 * first, then tries the channel name, then recent use, then a fixed preference list, and finally
 * creates a bank account. periodReport sums the income and expense postings of active entries in a
 * time window. planSnapshot turns a month's expense and budget into a remaining amount and a daily
 * allowance.
 */
package com.melvovan.privatefinance.ledger

import com.melvovan.privatefinance.quick.QuickDraft
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.util.UUID

/**
 * 把 QuickDraft 的结构化字段装配成 DraftInput, 并写入 [LedgerBook].
 */
object LedgerIntake {

    fun toDraftInput(
        draft: QuickDraft,
        sourceAccountId: String?,
        destinationAccountId: String? = null,
        draftId: String = UUID.randomUUID().toString(),
    ): DraftInput {
        // If Instant.parse rejects occurred_at, the current time is used, while the fingerprint
        // below still takes the raw string.
        val occurredAt = runCatching { Instant.parse(draft.occurred_at).toEpochMilli() }
            .getOrElse { Instant.now().toEpochMilli() }
        // 没有第二腿可用的 transfer 按支出记
        val transactionType = if (draft.transaction_type == "transfer" && destinationAccountId.isNullOrBlank()) {
            "expense"
        } else {
            draft.transaction_type
        }
        // When no destination is given for income, dividend or refund, the source account doubles
        // as the destination.
        return DraftInput(
            id = draftId,
            fingerprint = LocalLedger.fingerprint(
                draft.occurred_at,
                draft.amount,
                draft.currency,
                draft.counterparty,
                draft.external_id,
                sourceAccountId ?: "",
            ),
            occurredAt = occurredAt,
            transactionType = transactionType,
            amount = BigDecimal(draft.amount),
            currency = draft.currency.ifBlank { "CNY" },
            sourceAccountId = sourceAccountId,
            destinationAccountId = destinationAccountId
                ?: sourceAccountId.takeIf { transactionType in setOf("income", "dividend", "refund") },
            category = draft.category,
            counterparty = draft.counterparty,
            description = draft.description,
            externalId = draft.external_id,
        )
    }

    /** 采集路径: 生成草稿并返回与其指纹对应的草稿记录. */
    fun ingest(
        book: LedgerBook,
        draft: QuickDraft,
        source: String,
        sourceAccountId: String? = book.defaultSourceAccountId(
            draft.transaction_type,
            draft.currency,
            channelAccountName(source, draft.description, draft.counterparty),
        ),
    ): DraftRecord {
        val input = toDraftInput(draft, sourceAccountId)
        book.createDraft(input, source)
        // The draft is found by fingerprint, not by input.id, so the first record with a matching
        // fingerprint is returned, which can be one stored earlier under another id. first throws
        // if none matches.
        return book.drafts.values.first { it.input.fingerprint == input.fingerprint }
    }

    /** 手动账本路径: 直接组装草稿并确认过账, 返回未被撤销的对应分录. */
    fun postManual(
        book: LedgerBook,
        draft: QuickDraft,
        sourceAccountId: String,
        destinationAccountId: String? = null,
    ): PostedEntry {
        val input = toDraftInput(draft, sourceAccountId, destinationAccountId)
        book.createDraft(input, "manual")
        // Uses the same id that was given to createDraft just above, so the two calls must run in
        // this order.
        book.confirmDraft(input.id)
        // Entries with a revokedByEventSeq set are skipped, so a revoked posting from this draft
        // id is not returned.
        return book.entries.values.first { it.draftId == input.id && it.revokedByEventSeq == null }
    }

    /** 按来源、备注与对方识别渠道账户名(微信/支付宝), 识别不到时返回 null. */
    fun channelAccountName(source: String, description: String?, counterparty: String?): String? {
        // Null parts are dropped and the rest are joined with spaces, so one text search covers
        // all three fields. 微信 is tested first, so text that mentions both channels yields 微信.
        val blob = listOf(source, description, counterparty).mapNotNull { it }.joinToString(" ")
        return when {
            "com.tencent.mm" in blob || "微信" in blob -> "微信"
            "Alipay" in blob || "alipay" in blob || "支付宝" in blob -> "支付宝"
            else -> null
        }
    }
}

/**
 * Default source account for a transaction of the given type and currency.
 * Prefers the named payment channel, then the most recently used account in that
 * currency, else a sensible default.
 */
fun LedgerBook.defaultSourceAccountId(
    transactionType: String,
    currency: String,
    channelName: String? = null,
): String {
    // Guarantee a usable account exists up front, even on an empty book.
    ensureDefaultAccounts()

    // Prefer the named channel.
    if (channelName != null) {
        // An account matches by name or by its seed- id, and it must be unarchived and in the
        // requested currency. Seeded channels are CNY, so other currencies match only accounts
        // that were added separately.
        accounts.values
            .firstOrNull { !it.isArchived && (it.name == channelName || it.id == "seed-$channelName") && it.currency == currency }
            ?.let { return it.id }
    }

    // Most recently used asset or liability account in this currency, excluding the credit card.
    activeEntries()
        .sortedByDescending { it.occurredAt }
        .flatMap { it.postings }
        .firstOrNull { it.account.kind in setOf("asset", "liability") && it.account.currency == currency && it.account.name != "信用卡" }
        ?.let { return it.account.id }

    // Otherwise a sensible default for the type.
    val preferred = if (transactionType in setOf("expense", "fee")) {
        // Expense and fee try 微信 first, while every other type tries 银行卡 first.
        listOf("微信", "支付宝", "银行卡", "现金")
    } else {
        listOf("银行卡", "微信", "支付宝", "现金")
    }
    for (name in preferred) {
        accounts.values
            .firstOrNull { !it.isArchived && (it.name == name || it.id == "seed-$name") && it.currency == currency }
            ?.let { return it.id }
    }

    // Any unarchived asset account in the currency is taken, whatever its name.
    accounts.values.firstOrNull { !it.isArchived && it.currency == currency && it.kind == "asset" }?.let { return it.id }
    // For a currency such as USD, this gives 银行卡 (USD), and the id equals the name.
    val name = if (currency == "CNY") "银行卡" else "银行卡 ($currency)"
    upsertAccount(AccountSnapshot(id = name, name = name, kind = "asset", currency = currency, deterministicKey = accountKey(name)))
    // The account is found again by name after the upsert, and first throws if no account with
    // that name was stored.
    return accounts.values.first { it.name == name }.id
}

/** Create any missing default channel/liability accounts (idempotent). */
fun LedgerBook.ensureDefaultAccounts() {
    // Each seed is skipped when an account with its seed- id or the same name exists, so repeated
    // calls add nothing. Seeds are CNY with sort orders 10 to 50.
    listOf(
        Triple("微信", "asset", 10),
        Triple("支付宝", "asset", 20),
        Triple("银行卡", "asset", 30),
        Triple("现金", "asset", 40),
        Triple("信用卡", "liability", 50),
    ).forEach { (name, kind, order) ->
        if (accounts.values.none { it.id == "seed-$name" || it.name == name }) {
            upsertAccount(
                AccountSnapshot(id = "seed-$name", name = name, kind = kind, currency = "CNY",
                    deterministicKey = accountKey(name), sortOrder = order)
            )
        }
    }
}

/** Derived read model: aggregate a bounded period from the committed journal. */
fun LedgerBook.periodReport(from: Long, until: Long): PeriodReport {
    // The window is half-open (from is included, until is not), so back-to-back periods never
    // count an entry twice.
    val rows = activeEntries()
        .filter { it.occurredAt >= from && it.occurredAt < until }
        .flatMap { it.postings }
    // Income postings are subtracted, so a credit posting of -500 adds 500 to income.
    val income = rows
        .filter { it.account.kind == "income" }
        .fold(BigDecimal.ZERO) { balance, posting -> balance - posting.reportingAmount }
        .toFourPlaces()
    val expense = rows
        .filter { it.account.kind == "expense" }
        .fold(BigDecimal.ZERO) { balance, posting -> balance + posting.reportingAmount }
        .toFourPlaces()
    // Null when income is zero or negative. For example, income 1000 and expense 250 give (1000 -
    // 250) / 1000 = 0.75.
    val savings = income
        .takeIf { it.signum() > 0 }
        ?.let { (it - expense).divide(it, MathContext(28)).toFourPlaces() }

    // The category is the expense account name without its 支出: prefix, and the groups are sorted
    // largest total first.
    val categories = rows
        .filter { it.account.kind == "expense" }
        .groupBy { it.account.name.removePrefix("支出:") }
        .map { (category, postings) ->
            category to postings.fold(BigDecimal.ZERO) { total, posting -> total + posting.reportingAmount }.toFourPlaces()
        }
        .sortedByDescending { it.second }
    return PeriodReport(income, expense, savings, categories)
}

/** Derived read model: a monthly variable-spend plan from already-derived amounts. */
fun LedgerBook.planSnapshot(monthExpense: BigDecimal, budget: BigDecimal?, now: Long, zone: ZoneId): PlanSnapshot {
    // A null, zero or negative budget yields placeholder dashes instead of numbers.
    if (budget == null || budget.signum() <= 0) {
        return PlanSnapshot("—", "—", "未设置月度可变支出上限")
    }
    val remaining = budget - monthExpense
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    // Today is counted, so on day 30 of a 31-day month 31 - 30 + 1 = 2 days remain. The value
    // never drops below 1.
    val daysLeft = (today.lengthOfMonth() - today.dayOfMonth + 1).coerceAtLeast(1)
    // Overspending is clamped to zero, so daily shows 0.00 while remaining stays negative. For
    // example, a budget of 3000, an expense of 1000 and 10 days left give 200.00.
    val daily = remaining.max(BigDecimal.ZERO).divide(BigDecimal(daysLeft), 2, RoundingMode.HALF_EVEN)
    return PlanSnapshot(
        remaining = remaining.setScale(2, RoundingMode.HALF_EVEN).toPlainString(),
        daily = daily.toPlainString(),
        detail = "今日建议可用 ¥ ${daily.toPlainString()} · 本月上限 ¥ ${budget.setScale(2, RoundingMode.HALF_EVEN)}",
    )
}
