package com.melvovan.privatefinance.recognition.core

const val LEGACY_SCOPE = "legacy"

/**
 * Replays the draft over confirmed records; state defaults to a fresh one.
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
