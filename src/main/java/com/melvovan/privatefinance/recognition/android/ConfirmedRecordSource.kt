/*
 * Turns a ledger book's active entries whose confirmation is a reliable learning label into
 * ConfirmedRecord values. It rebuilds each entry's input and tags it with a source scope.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.ledger.LedgerBook
import com.melvovan.privatefinance.recognition.core.ConfirmedRecord

object ConfirmedRecordSource {
    fun from(book: LedgerBook): List<ConfirmedRecord> = book.activeEntries()
        .filter { it.confirmation.isReliableLearningLabel }
        .mapNotNull { entry ->
            val input = runCatching { book.inputForEntry(entry.id) }.getOrNull() ?: return@mapNotNull null
            ConfirmedRecord(
                recordKey = entry.externalId ?: "fingerprint:${entry.fingerprint}",
                body = input.description.orEmpty(),
                amount = input.amount.toPlainString(),
                counterparty = input.counterparty,
                direction = input.transactionType,
                confirmedCategory = input.category,
                scopeKey = scopeOf(input.externalId, input.sourceEventKey),
            )
        }

    // 来源范围：通知按 event 归并（去掉末段 ':' 之后的部分及 '@'、'#' 后缀），截图为 capture，其余为 manual。
    fun scopeOf(externalId: String?, sourceEventKey: String?): String = when {
        // A present sourceEventKey wins over externalId. For example, a:b:c becomes
        // notification:a:b, and a key with no colon is kept whole.
        sourceEventKey != null -> "notification:${sourceEventKey.substringBeforeLast(':', sourceEventKey)}"
        externalId?.startsWith("notification:") == true -> {
            val event = externalId.removePrefix("notification:").substringBefore('@').substringBefore('#')
            "notification:${event.substringBeforeLast(':', event)}"
        }
        externalId?.startsWith("capture:") == true -> "capture"
        else -> "manual"
    }
}
