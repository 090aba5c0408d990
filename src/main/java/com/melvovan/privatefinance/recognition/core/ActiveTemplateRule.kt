/*
 * Ties a rule draft and its capability to a rule id and version, along with an auto-post flag.
 */
package com.melvovan.privatefinance.recognition.core

data class ActiveTemplateRule(
    val ruleId: String,
    val version: Int,
    val draft: TemplateRuleDraft,
    val capability: TemplateCapability,
    val mayAutoPost: Boolean,
) {
    /**
     * Construction throws IllegalArgumentException for a blank ruleId or a version of zero or
     * below.
     */
    init {
        require(ruleId.isNotBlank()) { "规则标识不能为空" }
        require(version > 0) { "规则版本必须为正" }
    }
}
