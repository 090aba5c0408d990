/*
 * A clause kind together with the value it must match.
 */
package com.melvovan.privatefinance.recognition.core

data class TemplateClauseDraft(
    val clause: TemplateClause,
    val expected: String
) {
    /**
     * Whitespace-only values also throw IllegalArgumentException at construction.
     */
    init {
        require(expected.isNotBlank()) { "子句的条件值不能为空" }
    }
}
