package com.melvovan.privatefinance.ledger

object BuiltinTransactionTypes {
    /**
     * The backslash stops Kotlin string templating, so these stay literal text starting with "$".
     */
    private const val NATIVE = "\$draft.currency"
    private const val DESTINATION = "\$destination.currency"

    /**
     * In every spec, one leg's fourth column is "reporting" and the other's is "-reporting", so
     * reporting amounts sum to zero. CNY legs carry the reporting amount, and account legs carry
     * the input amount in their own currency. List order is not display order: displayOrder runs
     * 10, 11, 20, 21, 30, 40, 50, 51. balance_decrease is opening with every sign flipped.
     * expense/fee and income/dividend have identical legs.
     */
    val v1 = listOf(
        TransactionTypeSpec(
            key = "balance_decrease",
            displayName = "余额调减",
            category = "other",
            inputVars = listOf("amount", "currency"),
            legsTemplate = listOf(
                TemplateLeg(LegAccount("source"), "-amount", NATIVE, "-reporting"),
                TemplateLeg(LegAccount("system:期初权益"), "reporting", "CNY", "reporting"),
            ),
            bundled = true,
            displayOrder = 51,
        ),
        TransactionTypeSpec(
            key = "expense",
            displayName = "支出",
            category = "daily",
            inputVars = listOf("amount", "currency"),
            legsTemplate = listOf(
                TemplateLeg(LegAccount("expense_category"), "reporting", "CNY", "reporting"),
                TemplateLeg(LegAccount("source"), "-amount", NATIVE, "-reporting"),
            ),
            bundled = true,
            displayOrder = 10,
        ),
        TransactionTypeSpec(
            key = "fee",
            displayName = "费用",
            category = "daily",
            inputVars = listOf("amount", "currency"),
            legsTemplate = listOf(
                TemplateLeg(LegAccount("expense_category"), "reporting", "CNY", "reporting"),
                TemplateLeg(LegAccount("source"), "-amount", NATIVE, "-reporting"),
            ),
            bundled = true,
            displayOrder = 11,
        ),
        TransactionTypeSpec(
            key = "income",
            displayName = "收入",
            category = "daily",
            inputVars = listOf("amount", "currency"),
            legsTemplate = listOf(
                TemplateLeg(LegAccount("destination"), "amount", NATIVE, "reporting"),
                TemplateLeg(LegAccount("income_category"), "-reporting", "CNY", "-reporting"),
            ),
            bundled = true,
            displayOrder = 20,
        ),
        TransactionTypeSpec(
            key = "dividend",
            displayName = "分红",
            category = "investment",
            inputVars = listOf("amount", "currency"),
            legsTemplate = listOf(
                TemplateLeg(LegAccount("destination"), "amount", NATIVE, "reporting"),
                TemplateLeg(LegAccount("income_category"), "-reporting", "CNY", "-reporting"),
            ),
            bundled = true,
            displayOrder = 21,
        ),
        TransactionTypeSpec(
            key = "refund",
            displayName = "退款",
            category = "daily",
            inputVars = listOf("amount", "currency"),
            legsTemplate = listOf(
                TemplateLeg(LegAccount("destination"), "amount", NATIVE, "reporting"),
                TemplateLeg(LegAccount("expense_category"), "-reporting", "CNY", "-reporting", tagOverride = "退款"),
            ),
            bundled = true,
            displayOrder = 30,
        ),
        TransactionTypeSpec(
            key = "transfer",
            displayName = "转账",
            category = "transfer",
            inputVars = listOf("amount", "currency"),
            legsTemplate = listOf(
                TemplateLeg(LegAccount("source"), "-amount", NATIVE, "-reporting"),
                TemplateLeg(LegAccount("destination"), "amount", DESTINATION, "reporting"),
            ),
            bundled = true,
            displayOrder = 40,
        ),
        TransactionTypeSpec(
            key = "opening",
            displayName = "期初余额",
            category = "other",
            inputVars = listOf("amount", "currency"),
            legsTemplate = listOf(
                TemplateLeg(LegAccount("source"), "amount", NATIVE, "reporting"),
                TemplateLeg(LegAccount("system:期初权益"), "-reporting", "CNY", "-reporting"),
            ),
            bundled = true,
            displayOrder = 50,
        ),
    )
}
