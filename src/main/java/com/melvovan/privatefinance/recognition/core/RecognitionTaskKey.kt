package com.melvovan.privatefinance.recognition.core

/**
 * 有界识别队列里一项工作的辨识。
 *
 * 同一 [eventKey] 的同一 [task] 在登队时，较新的 [revision] 会取代仍在等待的较旧修订。
 *
 * @property eventKey 事件的身份，不能为空。
 * @property revision 载荷的修订；更大代表更新。
 * @property task 任务种类，不能为空。
 */
public data class RecognitionTaskKey(
    val eventKey: String,
    val revision: Long,
    val task: String,
) {
    /**
     * Blank identities are rejected here, so the queue never has to check them.
     */
    init {
        require(eventKey.isNotBlank()) { "eventKey 不能为空" }
        require(task.isNotBlank()) { "task 不能为空" }
    }
}
