/*
 * Identifies a rule by id and version; construction throws IllegalArgumentException unless the id
 * is non-blank and the version is positive.
 */
package com.melvovan.privatefinance.ledger

data class RuleProvenance(
    val ruleId: String,
    val version: Int,
) {
    init {
        require(ruleId.isNotBlank()) { "规则标识不能为空" }
        require(version > 0) { "规则版本必须为正" }
    }
}
