/*
 * Pairs a rule version and an entry id with a Corrected or Revoked kind.
 */
package com.melvovan.privatefinance.ledger

data class RuleFeedback(
    val rule: RuleProvenance,
    val entryId: String,
    val kind: Kind,
) {
    enum class Kind { Corrected, Revoked }
}
