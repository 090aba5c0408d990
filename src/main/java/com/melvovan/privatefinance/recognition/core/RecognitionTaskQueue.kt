/*
 * Runs submitted suspend blocks one at a time and returns whether each ran or why it was refused.
 * A submitter is admitted under the `gate` lock, then calls `pump`, then suspends on its waiter's
 * `verdict`. A null verdict means it was picked to run, and a reason means it was superseded or
 * stopped first. The block runs outside the lock. `release` then clears the running slot and pumps
 * the next waiter. Every deferred is completed after the lock is left.
 */
package com.melvovan.privatefinance.recognition.core

import kotlinx.coroutines.CompletableDeferred

/**
 * 有界的识别任务队列：同一时刻至多一项工作在运行。
 *
 * 前台项排在后台项前面，同类内按登队顺序（先进先出）。已接纳的键被记住，用于拒绝重复提交；
 * 记忆集超过上限时淘汰最老的、既不在运行也不在等待的键。
 */
public class RecognitionTaskQueue(
    private val capacity: Int = DEFAULT_CAPACITY,
    private val rememberedLimit: Int = REMEMBERED_LIMIT,
) {
    /**
     * Capacity bounds only the waiting list, so up to `capacity` waiters plus one running item can
     * exist.
     */
    init {
        require(capacity >= 1) { "队列容量必须为正" }
        require(rememberedLimit >= 1) { "去重记忆上限必须为正" }
    }

    private val gate = Any()
    private val waiting = ArrayList<Waiter>()
    /**
     * Insertion order lets `trimRemembered` evict the oldest key first. Holds waiting, running and
     * finished keys.
     */
    private val accepted = LinkedHashSet<RecognitionTaskKey>()
    private var running: Waiter? = null
    private var accepting = true

    /**
     * 登队 [block] 并挂起到它执行结束。
     *
     * 提交不被接纳时立即以理由返回；同事件同任务的旧修订等待项在登队时被取代，绝不被执行。
     * 运行期间队列被停止时，结果被丢弃并以停止理由返回。
     */
    public suspend fun <T> submit(
        key: RecognitionTaskKey,
        priority: RecognitionQueuePriority = RecognitionQueuePriority.Background,
        block: suspend () -> T,
    ): RecognitionQueueOutcome<T> {
        // Superseded waiters are completed outside the lock, so their resumed submitters never run
        // while it is held.
        val admission = synchronized(gate) { admit(key, priority) }
        admission.superseded.forEach { it.verdict.complete(RecognitionQueueRefusal.Superseded) }
        val waiter = admission.waiter ?: return RecognitionQueueOutcome.Refused(
            admission.refusal ?: RecognitionQueueRefusal.Duplicate,
        )
        var executed = false
        try {
            // If nothing is running, this call may start this very waiter.
            pump()
            val verdict = waiter.verdict.await()
            if (verdict != null) {
                return RecognitionQueueOutcome.Refused(verdict)
            }
            // The lock is not held here, so `stop` can run while the block executes.
            val value = block()
            // 运行期间被停止的项不计为已执行，其键从记忆集移除
            val stopped = synchronized(gate) {
                (running === waiter && waiter.stopped).also { if (it) accepted.remove(key) }
            }
            if (stopped) {
                return RecognitionQueueOutcome.Refused(RecognitionQueueRefusal.Stopped)
            }
            // Only an executed key stays in `accepted`, so an identical later submit is refused as
            // Duplicate.
            executed = true
            return RecognitionQueueOutcome.Executed(value)
        } finally {
            // Runs on every exit, including cancellation while awaiting or an exception from the
            // block.
            release(waiter, executed)
        }
    }

    /** 停止接纳，令每个等待中的提交以停止理由返回；运行中的 block 不被中断，但其结果以停止理由返回。 */
    public fun stop() {
        val drained = synchronized(gate) {
            accepting = false
            val dropped = waiting.toList()
            waiting.clear()
            // Dropped keys are forgotten, so they can be resubmitted after `resume`.
            dropped.forEach { accepted.remove(it.key) }
            dropped.forEach { it.stopped = true }
            // The running item's flag is only read after its block returns.
            running?.stopped = true
            dropped
        }
        drained.forEach { it.verdict.complete(RecognitionQueueRefusal.Stopped) }
    }

    /** 重新开始接纳并唤醒队列头。 */
    public fun resume() {
        synchronized(gate) { accepting = true }
        pump()
    }

    public fun snapshot(): RecognitionQueueSnapshot = synchronized(gate) {
        val waitingCount = waiting.size
        val runningCount = if (running == null) 0 else 1
        RecognitionQueueSnapshot(
            accepting = accepting,
            running = running?.key,
            waiting = waitingCount,
            finished = (accepted.size - waitingCount - runningCount).coerceAtLeast(0),
        )
    }

    /** 答复该确切身份项的状态；未知、已被取代或已被淘汰的项答 `null`。 */
    public fun stateOf(key: RecognitionTaskKey): RecognitionQueueTaskState? = synchronized(gate) {
        when {
            // Running and waiting keys are also in `accepted`, so these checks must come before
            // the Finished check.
            running?.key == key -> RecognitionQueueTaskState.Running
            waiting.any { it.key == key } -> RecognitionQueueTaskState.Waiting
            key in accepted -> RecognitionQueueTaskState.Finished
            else -> null
        }
    }

    private fun admit(key: RecognitionTaskKey, priority: RecognitionQueuePriority): Admission {
        if (!accepting) return Admission(null, RecognitionQueueRefusal.Stopped, emptyList())
        if (key in accepted) return Admission(null, RecognitionQueueRefusal.Duplicate, emptyList())
        // Only a strictly lower revision is replaced. An older revision arriving after a newer one
        // is queued alongside it.
        val superseded = waiting.filter {
            it.key.eventKey == key.eventKey && it.key.task == key.task && it.key.revision < key.revision
        }
        waiting.removeAll(superseded)
        accepted.removeAll(superseded.map { it.key }.toSet())
        // Capacity is checked after removal, so replacing a revision frees its slot. With capacity
        // 2 and waiting [A r1, B r1], submitting A r2 is admitted. Superseded waiters are returned
        // even on refusal, so they are still notified.
        if (waiting.size >= capacity) return Admission(null, RecognitionQueueRefusal.BacklogFull, superseded)
        val waiter = Waiter(key, priority)
        waiting.add(waiter)
        accepted.add(key)
        trimRemembered()
        return Admission(waiter, null, superseded)
    }

    /** 取首个前台项（没有则取队首）进运行；正在运行、已停止或队列为空时为空操作。 */
    private fun pump() {
        val next = synchronized(gate) {
            if (!accepting || running != null || waiting.isEmpty()) {
                null
            } else {
                // With waiting [bg1, fg1, bg2], fg1 runs next. Without any foreground item, index
                // 0 runs.
                val index = waiting.indexOfFirst { it.priority == RecognitionQueuePriority.Foreground }
                    .takeIf { it >= 0 } ?: 0
                waiting.removeAt(index).also { running = it }
            }
        } ?: return
        next.verdict.complete(null)
    }

    private fun release(waiter: Waiter, executed: Boolean) {
        val changed = synchronized(gate) {
            // Covers a submitter cancelled while still waiting.
            var removed = waiting.remove(waiter)
            if (running === waiter) {
                running = null
                removed = true
            }
            // 未执行成功的项不留在记忆集，允许同键重新提交
            if (!executed && accepted.remove(waiter.key)) removed = true
            removed
        }
        if (changed) pump()
    }

    /** 记忆集超过上限时淘汰最老的、既不在运行也不在等待的键；找不到可淘汰的键时停止。 */
    private fun trimRemembered() {
        while (accepted.size > rememberedLimit) {
            val runningKey = running?.key
            // If every remembered key is waiting or running, the loop returns and the set stays
            // above the limit.
            val victim = accepted.firstOrNull { it != runningKey && waiting.none { other -> other.key == it } } ?: return
            accepted.remove(victim)
        }
    }

    private class Admission(
        val waiter: Waiter?,
        val refusal: RecognitionQueueRefusal?,
        val superseded: List<Waiter>,
    )

    private class Waiter(
        val key: RecognitionTaskKey,
        val priority: RecognitionQueuePriority,
    ) {
        /**
         * Null means run and a value is the refusal reason.
         */
        val verdict = CompletableDeferred<RecognitionQueueRefusal?>()
        var stopped = false
    }

    public companion object {
        public const val DEFAULT_CAPACITY: Int = 32
        public const val REMEMBERED_LIMIT: Int = 512
    }
}
