/*
 * Holds whitelists of template variables, roles, effects, field names and type groups, plus two
 * evaluators over a variable map. evalAmount strips spaces, parses the formula with AmountParser
 * and rounds the result to four places. legApplies tests a leg condition against the fee and
 * realized entries. Both report bad input as TemplateError.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

val FOUR_PLACES: BigDecimal = BigDecimal("0.0001")

internal val DIVISION_CONTEXT = MathContext(28)

/** 公式允许的变量白名单。 */
val ALLOWED_VARS: Set<String> = setOf(
    "amount", "reporting", "fee", "fee_reporting", "quantity",
    "cost_native", "cost_reporting", "realized",
)

/** 腿账户引用可用的角色白名单。 */
val ALLOWED_ROLES: Set<String> = setOf(
    "source", "destination", "expense_category", "income_category",
)

val ALLOWED_EFFECTS: Set<String> = setOf("none", "open_lot", "consume_fifo")

/** 模板允许的字段名。 */
val ALLOWED_FIELD_NAMES: Set<String> = setOf(
    "amount", "currency", "source_account", "destination_account",
    "category", "instrument_symbol", "quantity",
)

val TYPE_GROUPS: Set<String> = setOf("daily", "transfer", "investment", "other")

internal val LEG_CONDITIONS: Set<String> = setOf("fee", "realized_gain", "realized_loss")

/**
 * Half-even rounding to four places: 1.23455 becomes 1.2346, while 1.23445 becomes 1.2344.
 */
internal fun BigDecimal.toFourPlaces(): BigDecimal =
    setScale(4, RoundingMode.HALF_EVEN)

fun evalAmount(expr: String?, ctx: Map<String, BigDecimal>): BigDecimal {
    // Removes only plain spaces, not tabs; a null or all-space expression becomes empty and is
    // rejected.
    val text = (expr ?: "").replace(" ", "")
    if (text.isEmpty()) {
        throw TemplateError("金额表达式为空")
    }
    return AmountParser(text, expr ?: "", ctx).parse().toFourPlaces()
}

fun legApplies(condition: String?, ctx: Map<String, BigDecimal>): Boolean {
    if (condition.isNullOrEmpty()) {
        return true
    }
    // A missing fee or realized entry counts as zero, so every condition that depends on it is
    // false.
    val fee = ctx["fee"] ?: BigDecimal.ZERO
    val realized = ctx["realized"] ?: BigDecimal.ZERO
    return when (condition) {
        "fee" -> fee.signum() > 0
        "realized_gain" -> realized.signum() > 0
        "realized_loss" -> realized.signum() < 0
        else -> throw TemplateError("不支持的条件: $condition")
    }
}
