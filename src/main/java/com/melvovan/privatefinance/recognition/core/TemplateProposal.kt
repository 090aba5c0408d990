/*
 * Bundles a rule draft with its validation, evidence and state; state plays no part in
 * isOfferable.
 */
package com.melvovan.privatefinance.recognition.core

data class TemplateProposal(
    val draft: TemplateRuleDraft,
    val validation: ShadowValidation,
    val evidence: TemplateEvidence,
    val state: TemplateRuleState
) {
    val isOfferable: Boolean
        get() = evidence.meetsEvidenceBar() && validation.isReadyForApproval

    /**
     * An evidence shortfall is reported ahead of validation, even when validation also fails.
     */
    fun reason(): String =
        when {
            !evidence.meetsEvidenceBar() ->
                "独立样本不足：还需要更多已确认的正例或一个反例"
            else -> validation.reason()
        }
}
