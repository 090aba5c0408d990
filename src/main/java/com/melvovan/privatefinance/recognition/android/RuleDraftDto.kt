package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.TemplateClause
import com.melvovan.privatefinance.recognition.core.TemplateClauseDraft
import com.melvovan.privatefinance.recognition.core.TemplateRuleDraft
import kotlinx.serialization.Serializable

/** What the user does with a template rule (TemplateLearningService.decide). */
enum class TemplateAction { Enable, Disable, ApproveAutoPost, RevokeAutoPost, NeedsReview }

/** The stored form of an approved template draft. */
@Serializable
data class RuleDraftDto(
    val candidateId: String,
    val clauses: List<ClauseDto>,
    val category: String? = null,
    val scopeKey: String = "legacy",
) {
    @Serializable
    data class ClauseDto(val clause: String, val expected: String)

    fun toDraft() = TemplateRuleDraft(
        candidateId = candidateId,
        clauses = clauses.map { TemplateClauseDraft(TemplateClause.valueOf(it.clause), it.expected) },
        category = category,
        scopeKey = scopeKey,
    )
}

fun draftToDto(draft: TemplateRuleDraft) = RuleDraftDto(
    candidateId = draft.candidateId,
    clauses = draft.clauses.map { RuleDraftDto.ClauseDto(it.clause.name, it.expected) },
    category = draft.category,
    scopeKey = draft.scopeKey,
)
