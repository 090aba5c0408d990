/*
 * Describes the JSON body of a remote classify request, mapping most fields to snake_case names
 * through SerialName.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Source, stage and text keep their Kotlin names in JSON. Stage falls back to Classify when the
 * caller passes no value.
 */
@Serializable
internal data class RemoteClassifyRequestDto(
    @SerialName("request_id")
    val requestId: String,
    @SerialName("idempotency_key")
    val idempotencyKey: String,
    @SerialName("input_id")
    val inputId: String,
    @SerialName("input_revision")
    val inputRevision: Long,
    @SerialName("authorization_generation")
    val authorizationGeneration: Long,
    val source: String,
    val stage: String = "Classify",
    val text: String,
    @SerialName("allowed_categories")
    val allowedCategories: List<String>,
)
