/*
 * Validates and stores the monthly budget setting, then republishes the stored text and refreshes
 * the ledger.
 */
package com.melvovan.privatefinance

import java.math.RoundingMode

internal fun saveBudgetValue(model: MainViewModel, raw: String) {
    val value = raw.trim()
    // Blank input clears the budget instead of failing.
    if (value.isBlank()) {
        model.services.settings.put(MainViewModel.BUDGET_KEY, null)
    } else {
        val money = value.toBigDecimalOrNull()
            ?: throw IllegalArgumentException("请输入有效的月度上限")
        require(money.signum() >= 0) { "月度上限不能为负数" }
        // For example, "12.345" is stored as "12.34" under half-even rounding, and toPlainString
        // keeps it out of exponent form.
        model.services.settings.put(MainViewModel.BUDGET_KEY, money.setScale(2, RoundingMode.HALF_EVEN).toPlainString())
    }
    // Reading the value back shows the normalized form, and a cleared budget shows as empty text.
    model.budgetText.value = model.services.settings.get(MainViewModel.BUDGET_KEY).orEmpty()
    model.refreshLedger()
}
