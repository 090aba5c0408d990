/*
 * Keeps a registry of recognition executors and sends submitted tasks through a task queue to an
 * orchestrator. Registering an executor replaces any earlier one with the same id. submit hands
 * the queue a block that gives the orchestrator a copy of the executors registered when the block
 * runs. stop, resume and snapshot delegate to the queue.
 */
package com.melvovan.privatefinance.recognition

import com.melvovan.privatefinance.recognition.core.RecognitionExecutor
import com.melvovan.privatefinance.recognition.core.RecognitionExecutorCapability
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationPolicy
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationResult
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrationTask
import com.melvovan.privatefinance.recognition.core.RecognitionOrchestrator
import com.melvovan.privatefinance.recognition.core.RecognitionQueueOutcome
import com.melvovan.privatefinance.recognition.core.RecognitionQueuePriority
import com.melvovan.privatefinance.recognition.core.RecognitionQueueSnapshot
import com.melvovan.privatefinance.recognition.core.RecognitionTaskKey
import com.melvovan.privatefinance.recognition.core.RecognitionTaskQueue
import java.util.concurrent.CopyOnWriteArrayList

class RecognitionService(
    private val orchestrator: RecognitionOrchestrator = RecognitionOrchestrator(),
    private val queue: RecognitionTaskQueue = RecognitionTaskQueue(),
) {
    /**
     * CopyOnWriteArrayList lets register and unregister change the list while other code iterates
     * it, because each iteration sees a snapshot.
     */
    private val executors = CopyOnWriteArrayList<RecognitionExecutor>()

    fun register(executor: RecognitionExecutor) {
        // Removing first keeps ids unique, and a re-registered id moves to the end of the list.
        executors.removeAll { it.id == executor.id }
        executors += executor
    }

    fun unregister(executorId: String) {
        executors.removeAll { it.id == executorId }
    }

    fun executorIds(): List<String> = executors.map { it.id }

    fun capabilities(): List<RecognitionExecutorCapability> {
        // distinct drops capabilities reported by more than one executor.
        return executors.flatMap { it.capabilities }.distinct()
    }

    fun snapshot(): RecognitionQueueSnapshot = queue.snapshot()

    /**
     * This is false when no executor is registered.
     */
    fun isReady(): Boolean = executors.any { it.isReady }

    fun stop() {
        queue.stop()
    }

    fun resume() {
        queue.resume()
    }

    suspend fun submit(
        key: RecognitionTaskKey,
        priority: RecognitionQueuePriority = RecognitionQueuePriority.Background,
        request: RecognitionOrchestrationTask,
        policy: RecognitionOrchestrationPolicy,
    ): RecognitionQueueOutcome<RecognitionOrchestrationResult> {
        return queue.submit(key, priority) {
            orchestrator.run(
                task = request,
                executors = executors.toList(),
                policy = policy,
            )
        }
    }
}
