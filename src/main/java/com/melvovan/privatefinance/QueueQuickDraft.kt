/*
 * Builds a quick draft from the composer session, posts it to the ledger with an undo action, then
 * clears the draft and composer. Session fields win, and the optional parsed draft only fills the
 * blanks.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.ledger.LedgerIntake
import com.melvovan.privatefinance.ledger.LedgerUi
import com.melvovan.privatefinance.ledger.defaultSourceAccountId
import com.melvovan.privatefinance.ledger.ensureDefaultAccounts
import com.melvovan.privatefinance.quick.QuickDraft
import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID

internal fun MainViewModel.queueQuickDraft(
    session: ComposerSession,
    amount: String,
    parsed: QuickDraft?,
) {
    val draft = QuickDraft(
        occurred_at = Instant.now().minus(session.dayOffset.toLong(), ChronoUnit.DAYS).toString(),
        transaction_type = when {
            session.transfer -> "transfer"
            session.income -> "income"
            else -> "expense"
        },
        amount = amount,
        currency = "CNY",
        counterparty = parsed?.counterparty,
        category = session.category.ifBlank { parsed?.category ?: if (session.income) "工资" else "餐饮" },
        description = session.text.ifBlank { parsed?.description },
        external_id = parsed?.external_id ?: UUID.randomUUID().toString(),
    )
    services.ledger.withBook {
        // Runs before defaultSourceAccountId resolves a source account.
        ensureDefaultAccounts()
        val sourceAccountId = session.accountId.ifBlank {
            defaultSourceAccountId(draft.transaction_type, "CNY")
        }
        val destinationAccountId = session.destinationAccountId
            .takeIf { session.transfer && it.isNotBlank() }
        val entry = LedgerIntake.postManual(this, draft, sourceAccountId, destinationAccountId)
        feedback.postMessage(
            "已记录 ¥ ${LedgerUi.money(BigDecimal(amount))}",
        ) {
            // The undo action revokes exactly the entry posted here.
            revokeLocalEntry(entry.id)
        }
    }
    quickDraft.value = null
    composer.clear()
}
