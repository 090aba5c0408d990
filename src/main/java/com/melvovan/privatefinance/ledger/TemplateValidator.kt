/*
 * Checks a transaction-type spec before it is used. validate trims the code and label, then checks
 * them, the group, the effect, the required fields and the legs against allowed sets. Each leg is
 * run through validateLeg. The reporting amounts of the applicable legs are then summed under two
 * sample value maps, and the spec is rejected if either total's magnitude exceeds FOUR_PLACES. The
 * result is a copy with the trimmed code and label.
 */
package com.melvovan.privatefinance.ledger

import java.math.BigDecimal

/**
 * 交易类型模板校验.
 * 代入样例与探测值做 dry-run 验证, 模板不能绕过借贷平衡.
 */
object TemplateValidator {

    /**
     * Gain sample: realized 60 equals amount 100 minus cost_native 40.
     */
    private val SAMPLE: Map<String, BigDecimal> = buildMap {
        put("amount", BigDecimal("100"))
        put("reporting", BigDecimal("100"))
        put("fee", BigDecimal("1"))
        put("fee_reporting", BigDecimal("1"))
        put("quantity", BigDecimal("2"))
        put("cost_native", BigDecimal("40"))
        put("cost_reporting", BigDecimal("40"))
        put("realized", BigDecimal("60"))
    }

    /** The same sale at a loss: amount 100 minus cost_native 160 gives realized -60. */
    private val LOSS_SAMPLE: Map<String, BigDecimal> = SAMPLE + mapOf(
        "cost_native" to BigDecimal("160"),
        "cost_reporting" to BigDecimal("160"),
        "realized" to BigDecimal("-60"),
    )

    // dry-run 专用取值:全部置 1, 确保任何允许的变量名都可求值
    private val PROBE: Map<String, BigDecimal> =
        ALLOWED_VARS.associateWith { BigDecimal.ONE }

    fun validate(spec: TransactionTypeSpec, requireCode: Boolean = true): TransactionTypeSpec {
        val code = spec.code.trim()
        if (requireCode && code.isEmpty()) throw TemplateError("类型代码不能为空")
        // Underscores are stripped before the letter-or-digit check, so "buy_fx" passes while
        // "buy-fx" or a 33-character code fails; an empty code skips this check, which only
        // happens when requireCode is false.
        if (code.isNotEmpty() && (code.length > 32 || !code.replace("_", "").all { it.isLetterOrDigit() })) {
            throw TemplateError("类型代码只能使用字母、数字和下划线")
        }
        val label = spec.label.trim()
        if (label.isEmpty()) throw TemplateError("显示名不能为空")
        if (spec.group !in TYPE_GROUPS) throw TemplateError("不支持的类型分组")
        if (spec.effect !in ALLOWED_EFFECTS) throw TemplateError("持仓副作用只能是 none / open_lot / consume_fifo")
        spec.requiredFields.firstOrNull { it !in ALLOWED_FIELD_NAMES }
            ?.let { throw TemplateError("required_fields 包含未知字段: $it") }
        if (spec.legs.isEmpty()) throw TemplateError("至少需要一条分录腿")

        spec.legs.forEach(::validateLeg)

        // 业务模板也必须借贷平衡:按样例值验证报告货币分录和为零
        // The loss sample reaches the realized_loss legs that the gain sample skips.
        listOf(SAMPLE, LOSS_SAMPLE).forEach { sample ->
            var total = BigDecimal.ZERO
            spec.legs.forEach { leg ->
                if (legApplies(leg.condition, sample)) {
                    // A leg without a reporting expression falls back to its native amount
                    // expression.
                    val r = leg.reporting ?: leg.amount
                    total += evalAmount(r, sample)
                }
            }
            if (total.abs() > FOUR_PLACES) {
                throw TemplateError("模板不平衡: ${total.toPlainString()}")
            }
        }
        // The caller's spec is left unchanged; the trimmed values go only into the returned copy.
        return spec.copy(code = code, label = label)
    }

    private fun validateLeg(leg: TemplateLeg) {
        val role = leg.account.role
        if (role.startsWith("system:")) {
            if (role.removePrefix("system:").isBlank()) throw TemplateError("system 账户名不能为空")
        } else if (role !in ALLOWED_ROLES) {
            throw TemplateError("未知账户角色: $role")
        }
        // The results are discarded; these calls only test that the expressions evaluate when
        // every allowed variable is set to 1.
        evalAmount(leg.amount, PROBE)
        leg.reporting?.let { evalAmount(it, PROBE) }
        if (leg.condition != null && leg.condition !in LEG_CONDITIONS) {
            throw TemplateError("不支持的条件: ${leg.condition}")
        }
    }
}
