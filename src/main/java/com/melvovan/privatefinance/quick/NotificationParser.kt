/*
 * Turns a posted notification into a QuickDraft by matching it against templates decoded from a
 * JSON string on every call, with unknown keys ignored. parse joins the title and text with
 * whitespace collapsed and tries templates in order. The first template whose package, title and
 * text filters pass and that yields an amount wins. firstAmount and firstCounterparty each take
 * capture group 1 of the first pattern that gives a usable value.
 */
package com.melvovan.privatefinance.quick

import java.math.BigDecimal
import java.time.Instant
import kotlinx.serialization.json.Json

object NotificationParser {
    private val json: Json =
        Json { ignoreUnknownKeys = true }

    fun parse(
        packageName: String,
        title: String,
        text: String,
        postedAt: Instant,
        templatesJson: String,
        externalId: String? = null,
        amountOverride: String? = null,
    ): QuickDraft? {
        val combined = (title + " " + text).replace(Regex("\\s+"), " ").trim()
        // A blank notification returns null before the template JSON is decoded.
        if (combined.isEmpty()) return null
        val file = json.decodeFromString(NotificationTemplatesFile.serializer(), templatesJson)
        for (template in file.templates) {
            // An empty filter list means no restriction. Package names match ignoring case, while
            // the title and text checks are case-sensitive; the title check looks at the raw title
            // only.
            if (template.packages.isNotEmpty() && template.packages.none { it.equals(packageName, ignoreCase = true) }) {
                continue
            }
            if (template.title_contains.isNotEmpty() && template.title_contains.none { title.contains(it) }) {
                continue
            }
            if (template.text_contains.isNotEmpty() && template.text_contains.none { combined.contains(it) }) {
                continue
            }
            val amount =
                amountOverride ?: firstAmount(combined, template.amount_patterns) ?: continue
            return QuickDraft(
                occurred_at = postedAt.toString(),
                transaction_type = if (template.direction == "income") "income" else "expense",
                amount = amount,
                currency = "CNY",
                counterparty = firstCounterparty(combined, template.counterparty_patterns),
                category = template.category,
                description = "通知记账：${template.id}",
                external_id = externalId,
            )
        }
        return null
    }

    private fun firstAmount(
        text: String,
        patterns: List<String>,
    ): String? {
        for (pattern in patterns) {
            val matchResult = Regex(pattern).find(text) ?: continue
            // Thousands separators are dropped, so "1,234.50" becomes "1234.50", which is returned
            // as text.
            val raw = matchResult.groupValues.getOrNull(1)?.replace(",", "") ?: continue
            // Zero, negative or non-numeric captures fall through to the next pattern.
            if (raw.toBigDecimalOrNull()?.compareTo(BigDecimal.ZERO)?.let { it > 0 } == true) {
                return raw
            }
        }
        return null
    }

    private fun firstCounterparty(
        text: String,
        patterns: List<String>,
    ): String? {
        for (pattern in patterns) {
            val matchResult = Regex(pattern).find(text) ?: continue
            val raw = matchResult.groupValues.getOrNull(1) ?: continue
            // Collapses whitespace, trims edge punctuation, removes one trailing payment phrase,
            // then trims again.
            val cleaned =
                raw
                    .replace(Regex("\\s+"), " ")
                    .trim(' ', '，', ',', '。', ':', '：')
                    .replace(Regex("(已支付|付款成功|微信支付|支付宝)$"), "")
                    .trim()
            // A result under 2 or over 80 characters falls through to the next pattern.
            if (cleaned.length in 2..80) return cleaned.take(200)
        }
        return null
    }
}
