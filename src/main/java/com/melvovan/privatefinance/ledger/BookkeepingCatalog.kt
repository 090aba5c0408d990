/*
 * Fixed category names offered for expense and income entries.
 */
package com.melvovan.privatefinance.ledger

object BookkeepingCatalog {
    val expenseCategories = listOf("餐饮", "交通", "购物", "日用", "住房", "娱乐", "医疗", "其他")
    val incomeCategories = listOf("工资", "兼职", "红包", "其他")
}
