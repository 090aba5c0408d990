/*
 * Holds the switches for one recognition run: whether local and remote execution may run, an
 * optional forced executor id, callbacks for remote authorization and whether the run is still
 * current, and sets of category and account ids. By default both kinds are allowed, but remote
 * authorization answers false until a callback is supplied.
 */
package com.melvovan.privatefinance.recognition.core

data class RecognitionOrchestrationPolicy(
    val allowLocal: Boolean = true,
    val allowRemote: Boolean = true,
    val forceExecutorId: String? = null,
    val remoteAuthorized: () -> Boolean = { false },
    val stillCurrent: () -> Boolean = { true },
    val categoryIds: Set<String> = emptySet(),
    val accountIds: Set<String> = emptySet(),
) {
    companion object {
        /**
         * Turns remote off and keeps local on; remote authorization stays at its default, which
         * returns false.
         */
        fun onlyLocal(forceExecutorId: String? = null, categoryIds: Set<String> = emptySet(), accountIds: Set<String> = emptySet()) = RecognitionOrchestrationPolicy(
            allowRemote = false,
            forceExecutorId = forceExecutorId,
            categoryIds = categoryIds,
            accountIds = accountIds
        )

        /**
         * Turns local off; the given callback replaces the default authorization check, which
         * would otherwise always return false.
         */
        fun onlyRemote(authorized: () -> Boolean, forceExecutorId: String? = null, categoryIds: Set<String> = emptySet(), accountIds: Set<String> = emptySet()) = RecognitionOrchestrationPolicy(
            allowLocal = false,
            allowRemote = true,
            forceExecutorId = forceExecutorId,
            remoteAuthorized = authorized,
            categoryIds = categoryIds,
            accountIds = accountIds
        )
    }
}
