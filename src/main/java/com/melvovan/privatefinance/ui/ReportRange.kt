/*
 * Defines two report ranges, each carrying a label and eyebrow text.
 */
package com.melvovan.privatefinance.ui

internal enum class ReportRange(val label: String, val eyebrow: String) {
    Day(label = "近 7 日", eyebrow = "近 7 日"),
    Month(label = "近 6 月", eyebrow = "近 6 个月"),
}
