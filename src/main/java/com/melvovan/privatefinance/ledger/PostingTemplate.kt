/*
 * Serializable posting template: a list of legs and an effect name, defaulting to "none".
 */
package com.melvovan.privatefinance.ledger

import kotlinx.serialization.Serializable

@Serializable
data class PostingTemplate(
    val legs: List<TemplateLeg>,
    val effect: String = "none",
)
