/*
 * Serializable record of one date's request, vision and byte counts.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
private data class BudgetDto(
    val date: String,
    val requests: Int,
    val vision: Int,
    val bytes: Long,
)
