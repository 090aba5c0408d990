/*
 * Holds recognition observations in memory, removes duplicates by event key plus digest, and
 * evicts the oldest entries once the count passes capacity. Every public method takes one lock,
 * and trimLocked must only run while that lock is held. A counter records how many entries
 * eviction has dropped since the last clear or restore.
 */
package com.melvovan.privatefinance.recognition.core

/**
 * 识别观察的内存存储：按“事件键 + 内容哈希”去重、按容量 FIFO 淘汰。
 */
class RecognitionObservationStore(
    private val capacity: Int = DEFAULT_CAPACITY,
) {
    init {
        require(capacity >= 1) { "观察容量必须为正" }
    }

    private val lock = Any()
    private val records = LinkedHashMap<String, RecognitionObservation>()
    /**
     * Counts evictions only, because duplicates rejected in record are not counted.
     */
    private var dropped: Long = 0L

    /** 记录一条观察；同一事件键与内容哈希只保留一条（重复送达被抑制）。返回是否新增。 */
    fun record(observation: RecognitionObservation): Boolean = synchronized(lock) {
        val key = keyOf(observation)
        if (records.containsKey(key)) {
            false
        } else {
            records[key] = observation
            // With capacity 2, recording A, B and then C evicts A, and dropped becomes 1.
            trimLocked()
            true
        }
    }

    /** 按记录顺序（先入先出）返回全部观察。 */
    fun observations(): List<RecognitionObservation> = synchronized(lock) { records.values.toList() }

    /** 仅返回“规则与大模型抽取字段存在取值差异”的观察，便于在面板中聚焦。 */
    fun differing(): List<RecognitionObservation> = synchronized(lock) {
        records.values.filter { it.differences.isNotEmpty() }
    }

    fun size(): Int = synchronized(lock) { records.size }

    fun droppedCount(): Long = synchronized(lock) { dropped }

    /** 快照当前观察。 */
    fun snapshot(): List<RecognitionObservation> = observations()

    /** 用先前快照原子替换全部观察。超出容量的记录被淘汰。 */
    fun restore(observations: List<RecognitionObservation>) {
        synchronized(lock) {
            records.clear()
            dropped = 0L
            // A repeated key in the snapshot replaces the earlier value but keeps its original
            // position, because LinkedHashMap keeps insertion order when a key is put again.
            observations.forEach { records[keyOf(it)] = it }
            trimLocked()
        }
    }

    fun clear() = synchronized(lock) {
        records.clear()
        dropped = 0L
    }

    private fun trimLocked() {
        while (records.size > capacity) {
            val oldest = records.keys.firstOrNull() ?: return
            records.remove(oldest)
            dropped += 1
        }
    }

    private fun keyOf(observation: RecognitionObservation): String =
        "${observation.eventKey}#${observation.digest}"

    companion object {
        const val DEFAULT_CAPACITY = 200
    }
}
