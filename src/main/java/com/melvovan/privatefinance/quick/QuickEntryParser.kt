/*
 * Turns a free-text bookkeeping note into a QuickDraft. It takes the first number, with an
 * optional currency word, as the amount, and picks the transaction type and category from keyword
 * lists. Whatever remains after removing the amount and a few fixed words becomes the
 * counterparty. The trimmed full text is kept as the description.
 */
package com.melvovan.privatefinance.quick

import java.time.Instant

object QuickEntryParser {
    fun parse(text: String, defaultType: String = "expense"): QuickDraft {
        val normalized = text.trim()
        require(normalized.isNotEmpty()) { "请输入记账内容" }
        // Only the first match is used. For example, "午饭 35元" gives amount "35" and unit "元", so
        // the currency is CNY; "人民币", "块" or no unit also fall to CNY.
        val amountMatch = amountPattern.find(normalized) ?: error("没有识别到金额")
        val amount = amountMatch.groupValues[1]
        val currency = when (amountMatch.groupValues[2]) {
            "港币", "港元" -> "HKD"
            "美元", "美金" -> "USD"
            else -> "CNY"
        }
        // Income keywords are checked before transfer keywords, so text containing both "收到" and
        // "转账" becomes income.
        val transactionType = when {
            listOf("工资", "收入", "收到", "报销到账", "分红").any(normalized::contains) -> "income"
            listOf("转账", "转入", "转出").any(normalized::contains) -> "transfer"
            else -> defaultType
        }
        // linkedMapOf keeps insertion order, so when words from several categories appear, the
        // earliest listed category wins.
        val category = categories.entries.firstOrNull { (_, words) -> words.any(normalized::contains) }?.key
        // String.replace removes every occurrence of the matched amount text. The trim only strips
        // the ends, so inner spaces stay.
        val counterparty = normalized
            .replace(amountMatch.value, "")
            .replace(Regex("(微信|支付宝|银行卡|支出|收入|记一笔)"), "")
            .trim(' ', '，', ',', '。')
            .ifBlank { null }

        return QuickDraft(
            occurred_at = Instant.now().toString(),
            transaction_type = transactionType,
            amount = amount,
            currency = currency,
            counterparty = counterparty,
            category = category,
            description = normalized,
        )
    }

    private val amountPattern = Regex("(\\d+(?:\\.\\d{1,4})?)\\s*(人民币|港币|美元|元|块|港元|美金)?")
    private val categories = linkedMapOf(
        "餐饮" to listOf("午饭", "早餐", "晚饭", "吃饭", "餐厅", "咖啡", "奶茶"),
        "交通" to listOf("打车", "地铁", "公交", "滴滴", "高铁", "机票"),
        "购物" to listOf("购物", "淘宝", "京东", "超市"),
        "工资" to listOf("工资", "薪资"),
        "投资" to listOf("买入", "卖出", "股票", "基金"),
    )
}
