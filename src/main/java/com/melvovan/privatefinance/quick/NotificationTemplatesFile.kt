package com.melvovan.privatefinance.quick

import kotlinx.serialization.Serializable

/** The notification templates that NotificationParser tries in file order. */
@Serializable
data class NotificationTemplatesFile(
    val templates: List<NotificationTemplate> = emptyList(),
)

/**
 * Empty lists match everything; amount and counterparty patterns take their first group.
 * direction is "income" or "expense".
 */
@Serializable
data class NotificationTemplate(
    val id: String,
    val packages: List<String> = emptyList(),
    val title_contains: List<String> = emptyList(),
    val text_contains: List<String> = emptyList(),
    val amount_patterns: List<String> = emptyList(),
    val counterparty_patterns: List<String> = emptyList(),
    val direction: String = "expense",
    val category: String? = null,
)
