/*
 * Checks a draft against confirmed records without applying it. Each record the draft fully
 * matches is counted as agreeing, conflicting or skipped by comparing categories.
 * templateProposalOf bundles that result with the draft, its evidence and its rule state.
 */
package com.melvovan.privatefinance.recognition.core

object TemplateShadowReplay {
    /** 只用已确认的分类作为对照；缺少分类的匹配记录计为跳过，不算冲突。 */
    fun replay(
        draft: TemplateRuleDraft,
        records: List<ConfirmedRecord>,
    ): ShadowValidation {
        var agreed = 0
        var conflicted = 0
        var skipped = 0
        records.filter(draft::matches).forEach { record ->
            when {
                /**
                 * A draft with no category skips every match, so it reports zero agreements and
                 * zero conflicts.
                 */
                record.confirmedCategory == null || draft.category == null -> skipped++
                record.confirmedCategory == draft.category -> agreed++
                else -> conflicted++
            }
        }
        return ShadowValidation(draft.candidateId, agreed, conflicted, skipped)
    }
}

/**
 * By default the state is a new one keyed by the candidate id, disabled, unapproved and not under
 * review.
 */
fun templateProposalOf(
    draft: TemplateRuleDraft,
    confirmed: List<ConfirmedRecord>,
    evidence: TemplateEvidence,
    state: TemplateRuleState = TemplateRuleState(draft.candidateId),
): TemplateProposal = TemplateProposal(
    draft,
    TemplateShadowReplay.replay(draft, confirmed),
    evidence,
    state,
)
