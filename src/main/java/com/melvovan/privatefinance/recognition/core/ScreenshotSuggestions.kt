/*
 * Suggests candidate amounts and a transaction direction from recognized screenshot text using
 * fixed keyword regexes. `amounts` requires a success phrase and rejects failure or
 * foreign-currency text, then keeps standalone two-decimal lines. `direction` only commits when
 * exactly one of the income or expense phrase sets appears.
 */
package com.melvovan.privatefinance.recognition.core

import java.math.BigDecimal

object ScreenshotSuggestions {
    /** 只从成功交易金额行取候选，不把订单号、手机号或卡尾号接成金额。 */
    fun amounts(text: String): List<String> {
        if (!Regex("""支付成功|已付款|你已收款|收款成功|已到账|交易成功""").containsMatchIn(text)) {
            return emptyList()
        }
        if (Regex("""失败|取消|待支付|USD|美元|HKD|港币""").containsMatchIn(text)) {
            return emptyList()
        }
        val lines = text.lines().map(String::trim).filter(String::isNotEmpty)
        // The whole trimmed line must be the amount: "¥ 12.50" yields "12.50", while "1250" or
        // "12.5" is skipped.
        val amountLine = Regex("""^[¥￥]?\s*(\d{1,8}\.\d{2})(?:元)?$""")
        val blockedContext = Regex("""余额|原价|优惠|手续费|订单|账号|尾号|时间|日期""")
        return lines.mapIndexedNotNull { index, line ->
            val match = amountLine.matchEntire(line) ?: return@mapIndexedNotNull null
            // Only the immediately preceding non-empty line is checked for a blocked label.
            if (index > 0 && blockedContext.containsMatchIn(lines[index - 1])) return@mapIndexedNotNull null
            // A zero amount such as "0.00" is dropped.
            match.groupValues[1].takeIf { BigDecimal(it).signum() > 0 }
        }.distinct().take(6)
    }

    /** 方向只接受完整确认短语，不能把“退款成功”误读成收入。 */
    fun direction(text: String): TransactionDirection {
        val income = Regex("""你已收款|收款成功|已到账""").containsMatchIn(text)
        val expense = Regex("""支付成功|已付款|扣款成功""").containsMatchIn(text)
        return when {
            Regex("""退款|退回|转账""").containsMatchIn(text) -> TransactionDirection.Unknown
            // Both or neither phrase set matching gives Unknown.
            income == expense -> TransactionDirection.Unknown
            income -> TransactionDirection.Income
            expense -> TransactionDirection.Expense
            else -> TransactionDirection.Unknown
        }
    }
}
