/*
 * Turns free text into a RecognitionResult using fixed keyword regexes. Blank text or any failure
 * keyword ends the run early. Otherwise it collects positive amount candidates with their currency
 * evidence, then derives the direction, success state, conflicts and missing fields from the first
 * match of each keyword set. Each evidence span uses an end-exclusive offset into the input.
 */
package com.melvovan.privatefinance.recognition.core

import java.math.BigDecimal

object BasicFinanceRuleEngine {
    const val VERSION = "v3.1-basic-1"
    /**
     * Group 1 is an optional currency word and group 2 an optional yuan sign; group 3 is a loose
     * numeric token that validAmount checks later.
     */
    private val amount = Regex("(?:实付(?:金额)?|支付金额|付款金额|收款金额|到账金额|退款金额|转账金额|支付|付款|收款|到账)[：:\\s]*(?:(人民币|CNY|RMB)\\s*)?([¥￥]?)\\s*([0-9][0-9,.]*)")
    /**
     * Accepts plain integers or comma groups of exactly three digits, with at most two decimals:
     * "1,234.5" passes, while "12,34" and "1.234" fail.
     */
    private val validAmount = Regex("(?:0|[1-9][0-9]*|[1-9][0-9]{0,2}(?:,[0-9]{3})+)(?:\\.[0-9]{1,2})?")
    private val expense = Regex("支付成功|付款成功|已支付|已付款|实付|支付金额|付款金额")
    private val income = Regex("收款成功|已收款|到账|入账|收入")
    private val succeeded = Regex("支付成功|付款成功|收款成功|退款成功|转账成功|已支付|已付款|已收款|已退款|已转账|到账成功|退款到账|已到账|成功到账|入账成功")
    /**
     * Any match anywhere in the text suppresses the success match entirely, even if a genuine
     * success phrase also appears.
     */
    private val negatedSuccess = Regex("(?:未|尚未|预计|预估|待)(?:支付|付款|收款|退款|转账|到账)?成功|(?:预计|预估|待)实付")
    private val failed = Regex("失败|未成功|取消|待支付|余额不足")
    private val refund = Regex("退款成功|已退款|退款到账|退款入账")
    private val transfer = Regex("转账成功|已转账|转出成功|转入成功")
    private val explicitPayment = Regex("支付成功|付款成功|已支付|已付款")
    private val explicitIncome = Regex("收款成功|已收款|到账成功|已到账|成功到账|入账成功")
    private val currencySuffix = Regex("^(人民币|CNY|RMB|元|美元|美金|USD|港元|港币|HKD|欧元|EUR|日元|JPY|英镑|GBP|韩元|KRW|新台币|TWD|澳元|加元|新加坡元|泰铢|卢布|瑞郎)", RegexOption.IGNORE_CASE)
    private val cnyMarkers = setOf("人民币", "CNY", "RMB", "元")

    fun interpret(text: String): RecognitionResult {
        val evidence = if (text.isBlank()) emptyList() else listOf(TextEvidence(text, 0, text.length))
        if (text.isBlank()) return RecognitionResult(RecognitionVerdict.Unknown, evidence = evidence, missing = listOf("有效文字"), stage = RecognitionStage.Rules, engineVersion = VERSION)
        // A failure keyword wins over everything else, including a success phrase, so no amount
        // parsing happens.
        if (failed.containsMatchIn(text)) return RecognitionResult(RecognitionVerdict.Unknown, evidence = evidence, missing = listOf("成功交易"), stage = RecognitionStage.Rules, engineVersion = VERSION)
        val amountMatches = amount.findAll(text).mapNotNull { match ->
            val token = match.groupValues[3]
            val suffix = text.substring(match.range.last + 1).trimStart()
            val suffixMarker = currencySuffix.find(suffix)?.value
            // A suffix starting with a digit, dot or Latin letter that is not a known currency
            // means the token was cut short, as with "12 3", so the candidate is dropped.
            val truncatedExpression = suffixMarker == null && suffix.firstOrNull()?.let { it in '0'..'9' || it == '.' || it in 'A'..'Z' || it in 'a'..'z' } == true
            val prefixProvesCny = match.groupValues[1].isNotBlank() || match.groupValues[2].isNotBlank()
            val suffixProvesCny = suffixMarker?.uppercase() in cnyMarkers
            // A foreign suffix overrides a CNY prefix and leaves the currency null.
            val suffixProvesForeign = suffixMarker != null && !suffixProvesCny
            val currency = when {
                suffixProvesForeign -> null
                prefixProvesCny || suffixProvesCny -> "CNY"
                else -> null
            }
            // Zero and negative values are rejected; "1,200.50" becomes 1200.50 and then 1200.5.
            val value = token.takeIf { validAmount.matches(it) && !truncatedExpression }?.replace(",", "")?.toBigDecimalOrNull()?.takeIf { it > BigDecimal.ZERO }
            value?.let { AmountCandidate(match, it.stripTrailingZeros(), currency) }
        }.toList()
        // stripTrailingZeros makes "12.0" and "12" equal, so repeated mentions of one amount do
        // not count as several amounts.
        val values = amountMatches.map { it.value }.toSet()
        val currencies = amountMatches.map { it.currency }.toSet()
        val outgoingMatch = expense.find(text)
        val incomingMatch = income.find(text)
        val refundMatch = refund.find(text)
        val transferMatch = transfer.find(text)
        val hasSpecificTypeConflict = refundMatch != null && transferMatch != null
        val hasTypeConflict = (refundMatch != null || transferMatch != null) && (explicitPayment.containsMatchIn(text) || explicitIncome.containsMatchIn(text))
        val successMatch = succeeded.takeIf { !negatedSuccess.containsMatchIn(text) }?.find(text)
        val outgoing = outgoingMatch != null
        val incoming = incomingMatch != null
        val conflicts = buildList {
            if (values.size > 1) add("存在多个交易金额")
            if (outgoing && incoming) add("收支方向冲突")
            if (hasTypeConflict || hasSpecificTypeConflict) add("交易类型冲突")
            // A null currency from an unmarked or foreign amount counts as unsupported, as does a
            // mix of currencies.
            if (currencies.size > 1 || currencies.singleOrNull() == null && amountMatches.isNotEmpty()) add("币种不支持或冲突")
        }
        // Refund and transfer keywords take priority over the expense and income keywords.
        val direction = when {
            hasTypeConflict || hasSpecificTypeConflict -> TransactionDirection.Unknown
            refundMatch != null -> TransactionDirection.Refund
            transferMatch != null -> TransactionDirection.Transfer
            outgoing && !incoming -> TransactionDirection.Expense
            incoming && !outgoing -> TransactionDirection.Income
            else -> TransactionDirection.Unknown
        }
        // toPlainString avoids the exponent form that stripTrailingZeros produces (1200 → "1200",
        // not "1.2E+3"). The currency is reported only when there is exactly one amount.
        // transactionSucceeded is either true or null, never false.
        val fields = RecognitionFields(values.singleOrNull()?.toPlainString(), currencies.singleOrNull().takeIf { values.size == 1 }, direction, transactionSucceeded = successMatch?.let { true })
        val missing = buildList {
            if (fields.amount == null) add("交易金额")
            if (direction == TransactionDirection.Unknown) add("收支方向")
            if (fields.transactionSucceeded != true) add("成功状态")
        }
        // The verdict is Financial whenever there is an amount or a direction keyword, even if
        // conflicts or missing fields remain.
        val financialHint = values.isNotEmpty() || outgoing || incoming
        val fieldEvidence = buildList {
            addAll(evidence)
            amountMatches.forEach { add(TextEvidence(it.match.value, it.match.range.first, it.match.range.last + 1, "amount")) }
            outgoingMatch?.let { add(TextEvidence(it.value, it.range.first, it.range.last + 1, "direction")) }
            incomingMatch?.let { add(TextEvidence(it.value, it.range.first, it.range.last + 1, "direction")) }
            refundMatch?.let { add(TextEvidence(it.value, it.range.first, it.range.last + 1, "direction")) }
            transferMatch?.let { add(TextEvidence(it.value, it.range.first, it.range.last + 1, "direction")) }
            successMatch?.let { add(TextEvidence(it.value, it.range.first, it.range.last + 1, "transactionSucceeded")) }
        }
        return RecognitionResult(if (financialHint) RecognitionVerdict.Financial else RecognitionVerdict.Unknown, fields, fieldEvidence, conflicts, missing, RecognitionStage.Rules, VERSION)
    }

    /**
     * The match is kept so that the amount's evidence span can be emitted later.
     */
    private data class AmountCandidate(val match: MatchResult, val value: BigDecimal, val currency: String?)
}
