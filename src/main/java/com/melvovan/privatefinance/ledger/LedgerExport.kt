/*
 * Renders a LedgerBook's active entries as CSV text, one row per entry in order of occurrence
 * time, after a fixed header row. Each row gets one derived amount and the name of the first asset
 * or liability account, with the time formatted in the Asia/Shanghai zone. Every cell goes through
 * csvCell for quoting.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object LedgerExport {
    private val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    /**
     * Times are printed only to the minute in this fixed zone, so two entries in the same minute
     * show the same time text.
     */
    private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(zone)

    fun csv(book: LedgerBook): String {
        val header = "日期,类型,金额,币种,分类,对方,账户,备注,分录ID"
        val rows = book.activeEntries().sortedBy { it.occurredAt }.map { entry ->
            // Transfers and balance adjustments have no income or expense leg: they take the amount
            // that left the first negative leg, as LedgerUi shows them.
            val amount = if (entry.transactionType in setOf("transfer", "opening", "balance_decrease")) {
                entry.postings.firstOrNull { it.amount.signum() < 0 }?.amount?.abs() ?: BigDecimal.ZERO
            } else entry.postings
                .filter { it.account.kind in setOf("expense", "income") }
                .fold(BigDecimal.ZERO) { total, posting -> total.add(posting.reportingAmount.abs()) }
            // Falls back to an empty string when no asset or liability posting exists, so the
            // column count stays the same.
            val cashAccount = entry.postings
                .firstOrNull { it.account.kind in setOf("asset", "liability") }
                ?.account
                ?.name
                .orEmpty()
            listOf(
                timeFormat.format(Instant.ofEpochMilli(entry.occurredAt)),
                entry.transactionType,
                amount.setScale(2, RoundingMode.HALF_EVEN).toPlainString(),
                "CNY",
                entry.category.orEmpty(),
                entry.counterparty.orEmpty(),
                cashAccount,
                entry.description,
                entry.id
            ).joinToString(",") { cell -> csvCell(cell!!) }
        }
        // The output ends with a newline, and a book with no active entries yields only the header
        // line.
        return (listOf(header) + rows)
            .joinToString("\n")
            .plus("\n")
    }

    /** Quotes a cell when it contains a comma, quote or newline; inner quotes are doubled. */
    private fun csvCell(value: String): String {
        // Quotes are doubled before the check below, so a"b,c becomes "a""b,c".
        val escaped = value.replace("\"", "\"\"")
        return if (escaped.any { it == ',' || it == '"' || it == '\n' }) "\"$escaped\"" else escaped
    }
}
