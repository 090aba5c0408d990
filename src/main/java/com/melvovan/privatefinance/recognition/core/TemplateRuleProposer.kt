/*
 * Turns confirmed records into rule drafts. Records are grouped by confirmed category and scope
 * key. Each group that survives the filters becomes a draft with a counterparty clause and a
 * direction clause.
 */
package com.melvovan.privatefinance.recognition.core

object TemplateRuleProposer {
    const val MINIMUM_RECORDS: Int = 5

    /** 按分类+来源分组生成候选；分类缺失、样本不足，或收款方、方向缺失或不一致都不会形成候选。 */
    fun propose(
        records: List<ConfirmedRecord>,
        minimumRecords: Int = MINIMUM_RECORDS,
    ): List<TemplateRuleDraft> = records
        .groupBy { record -> record.confirmedCategory to record.scopeKey }
        .filterKeys { it.first != null }
        .filterValues { it.size >= minimumRecords }
        .mapNotNull { (scope, group) ->
            val category = scope.first
            val scopeKey = scope.second
            // Null counterparties are ignored. singleOrNull returns null when none remain or when
            // values differ, so [A, null, A] yields A, but [A, B] drops the group.
            val counterparty = group.mapNotNull { it.counterparty }.distinct().singleOrNull() ?: return@mapNotNull null
            val direction = group.mapNotNull { it.direction }.distinct().singleOrNull() ?: return@mapNotNull null
            // The id joins the parts with "|", leaving out a legacy scope. For example, category
            // C, counterparty P and direction D in legacy scope give "C|P|D".
            TemplateRuleDraft(
                candidateId = listOfNotNull(category, counterparty, direction, scopeKey.takeIf { it != "legacy" }).joinToString("|"),
                category = category,
                scopeKey = scopeKey,
                clauses = listOf(
                    TemplateClauseDraft(TemplateClause.CounterpartyEquals, counterparty),
                    TemplateClauseDraft(TemplateClause.DirectionIs, direction),
                ),
            )
        }
}
