/*
 * Defines the built-in transaction types, each a TransactionTypeSpec with exactly two TemplateLeg
 * postings. In every spec the two legs carry opposite-signed reporting expressions, so each pair
 * nets to zero in reporting terms. Category and system legs are fixed to CNY, while account legs
 * take a currency placeholder. Every spec is bundled and requires amount and currency.
 */
package com.melvovan.privatefinance.ledger

object BuiltinTransactionTypes {
    /**
     * Escaped so Kotlin keeps the dollar sign as literal text rather than treating it as a string
     * template.
     */
    private const val NATIVE = "\$draft.currency"
    /**
     * Used only by the transfer destination leg, so the two sides of a transfer can name different
     * currencies.
     */
    private const val DESTINATION = "\$destination.currency"

    /**
     * List position differs from displayOrder: balance_decrease is listed first but has the
     * highest value, 51. Several specs share legs: expense and fee are identical apart from code,
     * label and order. Likewise income and dividend. Refund posts like income but credits
     * expense_category with a memo. Opening and balance_decrease mirror each other's signs against
     * the same system account.
     */
    val v1 = listOf(
        TransactionTypeSpec(
            code = "balance_decrease",
            label = "余额调减",
            group = "other",
            requiredFields = listOf("amount", "currency"),
            legs = listOf(
                TemplateLeg(LegAccount("source"), "-amount", NATIVE, "-reporting"),
                TemplateLeg(LegAccount("system:期初权益"), "reporting", "CNY", "reporting"),
            ),
            bundled = true,
            displayOrder = 51,
        ),
        TransactionTypeSpec(
            code = "expense",
            label = "支出",
            group = "daily",
            requiredFields = listOf("amount", "currency"),
            legs = listOf(
                TemplateLeg(LegAccount("expense_category"), "reporting", "CNY", "reporting"),
                TemplateLeg(LegAccount("source"), "-amount", NATIVE, "-reporting"),
            ),
            bundled = true,
            displayOrder = 10,
        ),
        TransactionTypeSpec(
            code = "fee",
            label = "费用",
            group = "daily",
            requiredFields = listOf("amount", "currency"),
            legs = listOf(
                TemplateLeg(LegAccount("expense_category"), "reporting", "CNY", "reporting"),
                TemplateLeg(LegAccount("source"), "-amount", NATIVE, "-reporting"),
            ),
            bundled = true,
            displayOrder = 11,
        ),
        TransactionTypeSpec(
            code = "income",
            label = "收入",
            group = "daily",
            requiredFields = listOf("amount", "currency"),
            legs = listOf(
                TemplateLeg(LegAccount("destination"), "amount", NATIVE, "reporting"),
                TemplateLeg(LegAccount("income_category"), "-reporting", "CNY", "-reporting"),
            ),
            bundled = true,
            displayOrder = 20,
        ),
        TransactionTypeSpec(
            code = "dividend",
            label = "分红",
            group = "investment",
            requiredFields = listOf("amount", "currency"),
            legs = listOf(
                TemplateLeg(LegAccount("destination"), "amount", NATIVE, "reporting"),
                TemplateLeg(LegAccount("income_category"), "-reporting", "CNY", "-reporting"),
            ),
            bundled = true,
            displayOrder = 21,
        ),
        TransactionTypeSpec(
            code = "refund",
            label = "退款",
            group = "daily",
            requiredFields = listOf("amount", "currency"),
            legs = listOf(
                TemplateLeg(LegAccount("destination"), "amount", NATIVE, "reporting"),
                TemplateLeg(LegAccount("expense_category"), "-reporting", "CNY", "-reporting", memo = "退款"),
            ),
            bundled = true,
            displayOrder = 30,
        ),
        TransactionTypeSpec(
            code = "transfer",
            label = "转账",
            group = "transfer",
            requiredFields = listOf("amount", "currency"),
            legs = listOf(
                TemplateLeg(LegAccount("source"), "-amount", NATIVE, "-reporting"),
                TemplateLeg(LegAccount("destination"), "amount", DESTINATION, "reporting"),
            ),
            bundled = true,
            displayOrder = 40,
        ),
        TransactionTypeSpec(
            code = "opening",
            label = "期初余额",
            group = "other",
            requiredFields = listOf("amount", "currency"),
            legs = listOf(
                TemplateLeg(LegAccount("source"), "amount", NATIVE, "reporting"),
                TemplateLeg(LegAccount("system:期初权益"), "-reporting", "CNY", "-reporting"),
            ),
            bundled = true,
            displayOrder = 50,
        ),
    )
}
