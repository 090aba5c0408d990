package com.melvovan.privatefinance.ledger

import com.melvovan.privatefinance.quick.QuickDraft
import java.math.BigDecimal
import java.time.Instant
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
        // An unparseable occurred_at falls back to the current time. The fingerprint still hashes
        // the raw string.
        val occurredAt = runCatching { Instant.parse(draft.occurred_at).toEpochMilli() }
            .getOrElse { Instant.now().toEpochMilli() }
        // 没有第二腿可用的 transfer 按支出记
        val transactionType = if (draft.transaction_type == "transfer" && destinationAccountId.isNullOrBlank()) {
            "expense"
        } else {
            draft.transaction_type
        }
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
        sourceAccountId: String? = defaultSourceAccountId(
            book,
            draft.transaction_type,
            draft.currency,
            channelAccountName(source, draft.description, draft.counterparty),
        ),
    ): DraftRecord {
        val input = toDraftInput(draft, sourceAccountId)
        book.createDraft(input, source)
        // This returns the first draft with the same fingerprint, which may be an earlier record
        // rather than this input.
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
        book.confirmDraft(input.id)
        // Only the entry that has not been revoked is returned for this draft id.
        return book.entries.values.first { it.draftId == input.id && it.revokedByEventSeq == null }
    }

    /** 按来源、备注与对方识别渠道账户名(微信/支付宝), 识别不到时返回 null. */
    fun channelAccountName(source: String, description: String?, counterparty: String?): String? {
        // Null fields are dropped before matching. WeChat is checked first, so text that names
        // both channels maps to 微信.
        val blob = listOf(source, description, counterparty).mapNotNull { it }.joinToString(" ")
        return when {
            "com.tencent.mm" in blob || "微信" in blob -> "微信"
            "Alipay" in blob || "alipay" in blob || "支付宝" in blob -> "支付宝"
            else -> null
        }
    }
}
