package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.util.UUID

/**
 * Creates and confirms a system draft that adjusts the account toward [target] in its native CNY.
 * Returns the resulting entry id, or `null` when the current balance already equals [target].
 */
fun LedgerBook.reconcileAccount(id: String, target: BigDecimal, at: Long): String? {
    val acct = accounts[id] ?: throw LedgerError("账户不存在")
    // Only active CNY asset or liability accounts qualify.
    require(acct.kind in setOf("asset", "liability") && !acct.isArchived && acct.currency == "CNY")
    val scale = target.scale()
    // Fewer than twelve integer digits are allowed, so 999999999999.99 passes.
    require(scale <= 2 && target.abs() < BigDecimal("1e12")) { "余额最多两位小数" }
    val current = nativeBalance(id)
    val delta = target.subtract(current)
    if (delta.signum() == 0) return null
    val draftId = UUID.randomUUID().toString()
    val op = "balance:$draftId"
    // The amount is always |delta|. For example, a balance of 100.00 with a target of 80.50 gives
    // delta -19.50, which posts a balance_decrease of 19.50.
    val kind = if (delta.signum() > 0) "opening" else "balance_decrease"
    createDraft(
        DraftInput(
            id = draftId,
            fingerprint = op,
            occurredAt = at,
            transactionType = kind,
            amount = delta.abs(),
            currency = "CNY",
            sourceAccountId = id,
            description = "余额核对 · ${acct.name}",
        ),
        "余额核对",
    )
    confirmDraft(draftId)
    // first throws if confirmDraft produced no entry carrying this draftId.
    return entries.values.first { it.draftId == draftId }.id
}
