/*
 * Turns a draft transaction and its type template into a balanced set of postings. It first checks
 * the template and the draft's required fields. It then fixes the amount, fee and reporting value
 * and resolves the source and destination accounts, creating default accounts through
 * ensureAccount where needed. Each template leg whose condition holds becomes a posting. The
 * postings must sum to within FOUR_PLACES in reporting terms, and foreign-currency data must carry
 * FX details.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.math.MathContext
import java.util.UUID

object PostingEngine {
    fun expand(draft: DraftInput, spec: TransactionTypeSpec, accountsById: Map<String, AccountSnapshot>,
               ensureAccount: (String, String, String) -> AccountSnapshot, entryId: String = UUID.randomUUID().toString()): ExpandedEntry {
        // Both checks run before any account lookup, so a bad template or draft fails before
        // ensureAccount can create anything.
        TemplateValidator.validate(spec); requireFields(draft, spec)
        val reporting = reportingAmount(draft); val amount = draft.amount.toFourPlaces()
        if (amount.signum() <= 0) throw LedgerError("金额必须大于 0")
        val feeNative = (draft.fee ?: BigDecimal.ZERO).toFourPlaces()
        // Fee converted to the reporting currency at the same rate as the main amount
        val feeReporting = if (amount.signum() == 0) BigDecimal.ZERO.setScale(4) else (feeNative * reporting).divide(amount, MathContext(28)).toFourPlaces()
        // Quantity, cost and realized are fixed at zero, so any leg expression that uses them
        // evaluates to zero here.
        val ctx = mapOf("amount" to amount, "reporting" to reporting, "fee" to feeNative, "fee_reporting" to feeReporting,
            "quantity" to BigDecimal.ZERO, "cost_native" to BigDecimal.ZERO,
            "cost_reporting" to BigDecimal.ZERO, "realized" to BigDecimal.ZERO)
        // Source is resolved before destination because resolveDestination may return the source
        // account itself.
        val roles = spec.legs.map { it.account.role }.toSet(); val source = resolveSource(draft, spec, accountsById, ensureAccount, roles)
        val destination = resolveDestination(draft, spec, accountsById, ensureAccount, roles, source)
        // This check only applies when a destination account was actually resolved.
        if (spec.code == "transfer" && destination != null && destination.id == source.id) throw LedgerError("转出和转入账户不能相同")
        val category = draft.category?.trim().orEmpty().ifEmpty { "未分类" }; val postings = mutableListOf<ExpandedPosting>()
        // The leg's condition is checked against ctx, and legs that do not apply produce no
        // posting.
        for (leg in spec.legs) { if (!legApplies(leg.condition, ctx)) continue
            val account = resolveRole(leg.account.role, source, destination, category, ensureAccount)
            var currency = resolveCurrency(leg.currency, draft.currency, account); var nativeAmount = evalAmount(leg.amount, ctx)
            val postingReporting = evalAmount(leg.reporting ?: leg.amount, ctx)
            if (leg.currency == "\$destination.currency" && destination != null) {
                // The sign of the template amount is kept and only its size is replaced. For
                // example, -100 USD into a CNY account with a reporting value of -720 gives -1 ×
                // 720 = -720 CNY.
                val sign = if (nativeAmount.signum() < 0) BigDecimal.ONE.negate() else BigDecimal.ONE
                nativeAmount = sign * destinationAmount(destination, draft.currency, nativeAmount.abs(), postingReporting.abs()); currency = destination.currency
            }
            if (account.currency != currency) throw LedgerError("账户币种 ${account.currency} 与分录币种 $currency 不一致")
            // If the leg has no memo, expense and income postings use the category as their memo,
            // and other postings get none.
            postings += ExpandedPosting(account, nativeAmount, currency, postingReporting, leg.memo ?: if (account.kind in setOf("expense", "income")) category else null)
        }
        if (postings.isEmpty()) throw LedgerError("没有可过账的分录腿")
        val total = postings.fold(BigDecimal.ZERO) { acc, p -> acc + p.reportingAmount }
        // Balance is judged only on reporting amounts. Native amounts in different currencies
        // cannot be summed.
        if (total.abs() > FOUR_PLACES) throw LedgerError("分录不平衡: ${total.toPlainString()}")
        requireFxIfForeign(draft, postings)
        // The entry description falls back from the trimmed description to the counterparty and
        // then to the template label.
        return ExpandedEntry(entryId, draft.occurredAt, spec.code, draft.description?.trim().orEmpty().ifEmpty { draft.counterparty?.trim().orEmpty() }.ifEmpty { spec.label }, draft.counterparty?.trim()?.takeIf { it.isNotEmpty() }, category, draft.id, draft.externalId, draft.fingerprint, draft.fxRate, draft.fxProvider, draft.fxRatedAt, draft.amendsEntryId, postings)
    }
    private fun reportingAmount(draft: DraftInput): BigDecimal {
        // For CNY drafts the reporting amount is optional and defaults to the native amount.
        val native = draft.amount.toFourPlaces(); if (draft.currency == "CNY") return draft.reportingAmount?.toFourPlaces() ?: native
        val reporting = (draft.reportingAmount ?: throw LedgerError("非人民币交易需要填写折算人民币金额")).toFourPlaces()
        if (reporting.signum() <= 0) throw LedgerError("非人民币交易需要填写折算人民币金额")
        if (draft.fxProvider.isNullOrBlank() || draft.fxRate.isNullOrBlank() || draft.fxRatedAt == null) throw LedgerError("外币分录必须带汇率来源、汇率与定价时点")
        if (draft.fxRate?.toBigDecimalOrNull() == null) throw LedgerError("汇率不是有效数字"); return reporting
    }
    private fun requireFxIfForeign(draft: DraftInput, postings: List<ExpandedPosting>) {
        // This only fires when the draft itself is non-CNY and at least one posting is in a
        // non-CNY currency.
        if (postings.any { it.currency != "CNY" } && draft.currency != "CNY" && (draft.fxProvider.isNullOrBlank() || draft.fxRate.isNullOrBlank() || draft.fxRatedAt == null)) throw LedgerError("外币分录必须带汇率来源、汇率与定价时点")
    }
    private fun requireFields(draft: DraftInput, spec: TransactionTypeSpec) {
        // Field names not listed here are never counted as missing.
        val missing = spec.requiredFields.filter { field -> when (field) { "amount" -> draft.amount.signum() <= 0; "source_account" -> draft.sourceAccountId.isNullOrBlank(); "destination_account" -> draft.destinationAccountId.isNullOrBlank(); "category" -> draft.category.isNullOrBlank(); "currency" -> draft.currency.isBlank(); else -> false } }
        if (missing.isNotEmpty()) throw LedgerError("该交易类型需要: ${missing.joinToString()}")
    }
    private fun resolveSource(draft: DraftInput, spec: TransactionTypeSpec, accountsById: Map<String, AccountSnapshot>, ensureAccount: (String, String, String) -> AccountSnapshot, roles: Set<String>): AccountSnapshot {
        // Here an id that is missing from accountsById does not throw. It falls through to the
        // default asset account for the draft currency.
        if (!roles.contains("source") && spec.code !in setOf("expense","fee","transfer","opening")) return draft.sourceAccountId?.let { accountsById[it] } ?: ensureAccount(if (draft.currency == "CNY") "银行卡" else "银行卡 (${draft.currency})", "asset", draft.currency)
        // An explicit source must exist and, except for transfers, must match the draft currency.
        draft.sourceAccountId?.let { accountsById[it] ?: throw LedgerError("账户不存在: $it") }?.let { account ->
            if (account.currency != draft.currency && spec.code != "transfer") throw LedgerError("账户币种 ${account.currency} 与交易币种 ${draft.currency} 不一致")
            return account
        }
        val name = if (draft.currency == "CNY") "银行卡" else "银行卡 (${draft.currency})"
        return ensureAccount(name, "asset", draft.currency)
    }
    private fun resolveDestination(draft: DraftInput, spec: TransactionTypeSpec, accountsById: Map<String, AccountSnapshot>, ensureAccount: (String, String, String) -> AccountSnapshot, roles: Set<String>, source: AccountSnapshot): AccountSnapshot? {
        // Returns null only if there is no destination role, the code is not one of the listed
        // types, and the draft gives no destination id.
        if (!roles.contains("destination") && spec.code !in setOf("income","dividend","refund","transfer") && draft.destinationAccountId == null) return null
        val account = draft.destinationAccountId?.let { accountsById[it] ?: throw LedgerError("账户不存在: $it") }
        if (account != null) { if (spec.code != "transfer" && account.currency != draft.currency) throw LedgerError("账户币种 ${account.currency} 与交易币种 ${draft.currency} 不一致"); return account }
        // Income, dividend and refund drafts with no explicit destination post back to the source
        // account.
        if (spec.code in setOf("income","dividend","refund")) return source
        val base = if (spec.code == "transfer") "现金" else "银行卡"
        return ensureAccount(if (draft.currency == "CNY") base else "$base (${draft.currency})", "asset", draft.currency)
    }
    private fun resolveRole(role: String, source: AccountSnapshot, destination: AccountSnapshot?, category: String, ensureAccount: (String, String, String) -> AccountSnapshot): AccountSnapshot = when (role) {
        "source" -> source; "destination" -> destination ?: throw LedgerError("该交易需要目标账户")
        "expense_category" -> ensureAccount("支出:$category", "expense", "CNY"); "income_category" -> ensureAccount("收入:$category", "income", "CNY")
        else -> if (role.startsWith("system:")) { val name = role.removePrefix("system:").trim(); ensureAccount(name, if (name == "期初权益") "equity" else if (name.startsWith("收入:")) "income" else "expense", "CNY") } else throw LedgerError("未知账户角色: $role")
    }
    /**
     * For the destination-currency marker this returns the leg account's currency, and expand
     * overrides it afterwards when a destination exists.
     */
    private fun resolveCurrency(spec: String?, draftCurrency: String, account: AccountSnapshot): String = when (spec) { "\$draft.currency" -> draftCurrency; "\$destination.currency" -> account.currency; "", null -> account.currency; else -> spec }
    /**
     * Same currency keeps the amount, and a CNY destination takes the reporting value. For
     * example, USD to USD 50 gives 50, while USD to CNY gives the reporting figure. Any other
     * currency pair throws.
     */
    private fun destinationAmount(destination: AccountSnapshot, sourceCurrency: String, amount: BigDecimal, reporting: BigDecimal): BigDecimal {
        if (destination.currency == sourceCurrency) return amount.toFourPlaces(); if (destination.currency == "CNY") return reporting.toFourPlaces()
        throw LedgerError("跨外币转账需要目标币种到账金额；当前版本仅支持同币种或转入人民币账户")
    }
}

/**
 * Trims, lowercases and collapses whitespace runs, so "  Cash   Wallet " becomes "account:cash
 * wallet".
 */
fun accountKey(name: String) = "account:${name.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")}"
