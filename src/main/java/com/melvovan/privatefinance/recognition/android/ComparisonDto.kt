/*
 * Serializable holder of one field's optional rule and model values.
 */
package com.melvovan.privatefinance.recognition.android

import kotlinx.serialization.Serializable

@Serializable
internal data class ComparisonDto(val field: String, val ruleValue: String? = null, val modelValue: String? = null)
