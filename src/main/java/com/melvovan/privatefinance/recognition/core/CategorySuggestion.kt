/*
 * Suggests a category only when every confirmed record with the same trimmed counterparty names
 * exactly one distinct non-blank category, and that category is allowed; otherwise it returns
 * null.
 */
package com.melvovan.privatefinance.recognition.core

object CategorySuggestion {
    fun forCounterparty(
        counterparty: String?,
        confirmed: List<ConfirmedRecord>,
        allowedCategories: Set<String>,
    ): String? {
        val merchant = counterparty?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return confirmed.asSequence()
            .filter { it.counterparty?.trim() == merchant }
            .mapNotNull { it.confirmedCategory?.trim()?.takeIf { category -> category.isNotEmpty() } }
            .distinct().toList().singleOrNull()?.takeIf(allowedCategories::contains)
    }
}
