/*
 * Holds shadow-validation counts for one candidate and derives approval readiness and a message.
 */
package com.melvovan.privatefinance.recognition.core

/**
 * 影子验证汇总：一致、冲突和跳过的记录数。
 * 只有至少一条一致、没有冲突也没有跳过，候选规则才会进入用户批准。
 */
data class ShadowValidation(
    val candidateId: String,
    val agreed: Int,
    val conflicted: Int,
    val skipped: Int,
) {
    /**
     * A blank id or any negative count makes construction throw IllegalArgumentException.
     */
    init {
        require(candidateId.isNotBlank()) { "候选标识不能为空" }
        require(agreed >= 0 && conflicted >= 0 && skipped >= 0) { "影子验证计数不能为负" }
    }

    val isClean: Boolean get() = conflicted == 0
    val isReadyForApproval: Boolean get() = isClean && agreed >= 1 && skipped == 0

    /**
     * Conflicts are checked first, so agreed 0 with conflicted 2 gives the conflict message.
     */
    fun reason(): String = when {
        conflicted > 0 -> "影子验证与 ${conflicted} 条已确认记录冲突，需先复核"
        agreed == 0 -> "影子验证还没有覆盖到任何已确认记录"
        skipped > 0 -> "有 ${skipped} 条记录无法判定，不能视为通过"
        else -> "影子验证通过，可提交用户批准"
    }
}
