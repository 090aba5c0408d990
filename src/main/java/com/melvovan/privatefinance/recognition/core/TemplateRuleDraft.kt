/*
 * Holds a candidate rule as a list of clauses tied to a category and scope, and tests confirmed
 * records against it. The matches method needs every clause to hold. The partiallyMatches method
 * needs at least one clause but not all of them. Both first require the record's scope key to
 * equal the draft's.
 */
package com.melvovan.privatefinance.recognition.core

data class TemplateRuleDraft(
    val candidateId: String,
    val clauses: List<TemplateClauseDraft>,
    val category: String? = null,
    val scopeKey: String = "legacy",
) {
    /**
     * A draft needs an id and at least one clause, so matches cannot succeed vacuously through
     * all() on an empty clause list.
     */
    init {
        require(candidateId.isNotBlank()) { "候选标识不能为空" }
        require(clauses.isNotEmpty()) { "候选规则至少要有一个子句" }
    }

    fun matches(record: ConfirmedRecord): Boolean =
        record.scopeKey == scopeKey &&
            clauses.all { clause ->
                when (clause.clause) {
                    // Only the Contains clause ignores case; the other three clauses use exact
                    // equality.
                    TemplateClause.Contains -> record.body.contains(clause.expected, ignoreCase = true)
                    TemplateClause.AmountEquals -> record.amount == clause.expected
                    TemplateClause.CounterpartyEquals -> record.counterparty == clause.expected
                    TemplateClause.DirectionIs -> record.direction == clause.expected
                }
            }

    /**
     * Full matches are excluded first, so a record is never both. With a single clause, this
     * method always returns false.
     */
    fun partiallyMatches(record: ConfirmedRecord): Boolean =
        record.scopeKey == scopeKey &&
            !matches(record) &&
            clauses.any { clause ->
                when (clause.clause) {
                    TemplateClause.Contains -> record.body.contains(clause.expected, ignoreCase = true)
                    TemplateClause.AmountEquals -> record.amount == clause.expected
                    TemplateClause.CounterpartyEquals -> record.counterparty == clause.expected
                    TemplateClause.DirectionIs -> record.direction == clause.expected
                }
            }
}
