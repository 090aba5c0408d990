/*
 * Holds one field's rule and model values so they can be compared.
 */
package com.melvovan.privatefinance.recognition.core

data class ObservedFieldComparison(
    val field: String,
    val ruleValue: String?,
    val modelValue: String?
) {
    /**
     * Two null values also agree, although isComparable is false for them.
     */
    val agrees: Boolean
        get() = ruleValue == modelValue

    val isComparable: Boolean
        get() = !ruleValue.isNullOrBlank() && !modelValue.isNullOrBlank()
}
