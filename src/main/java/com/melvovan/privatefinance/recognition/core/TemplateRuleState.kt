/*
 * Tracks whether a rule is on, under review and approved to auto-post. Each transition returns a
 * new copy.
 */
package com.melvovan.privatefinance.recognition.core

data class TemplateRuleState(
    val ruleId: String,
    val enabled: Boolean = false,
    val autoPostApproved: Boolean = false,
    val needsReview: Boolean = false,
) {
    init {
        require(ruleId.isNotBlank()) { "规则标识不能为空" }
    }

    val participatesInRules: Boolean get() = enabled && !needsReview
    val mayAutoPost: Boolean get() = participatesInRules && autoPostApproved

    fun enable(): TemplateRuleState = copy(enabled = true, needsReview = false)
    fun disable(): TemplateRuleState = copy(enabled = false)
    /**
     * Approving auto-post also enables the rule and clears review, so mayAutoPost becomes true in
     * one call.
     */
    fun approveAutoPost(): TemplateRuleState = copy(enabled = true, autoPostApproved = true, needsReview = false)
    fun revokeAutoPost(): TemplateRuleState = copy(autoPostApproved = false)
    /**
     * Review clears both the enabled flag and the approval. After enable(), approveAutoPost() is
     * needed again before the rule may auto-post.
     */
    fun markNeedsReview(): TemplateRuleState = copy(enabled = false, autoPostApproved = false, needsReview = true)
}
