/*
 * Keeps Compose-observable UI feedback: a first-in-first-out message queue and a count of running
 * tasks that drives the loading flag. runTask brackets a suspending block with taskStarted and
 * taskFinished and posts a success or failure message. Consumers take the head message through
 * claimMessage with the id they observed.
 */
package com.melvovan.privatefinance

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException

class UiFeedbackState {
    private var nextMessageId: Long = 0
    private val _messages = mutableStateOf<List<UiMessage>>(emptyList())
    private val activeTasks = mutableIntStateOf(0)

    val messages: State<List<UiMessage>> = _messages
    val loading: State<Boolean> = derivedStateOf { activeTasks.intValue > 0 }

    internal val activeTaskCount: Int
        get() = activeTasks.intValue

    fun postMessage(text: String, undo: (() -> Unit)? = null): UiMessage {
        require(text.isNotBlank()) { "UI message must not be blank" }
        // Ids start at 1 and only grow, so an old id never matches a later message.
        val message = UiMessage(id = ++nextMessageId, text = text, undo = undo)
        _messages.value = _messages.value + message
        return message
    }

    /**
     * Removes the head only if its id equals expectedId; returns null on an empty queue or a
     * mismatch.
     */
    fun claimMessage(expectedId: Long): UiMessage? {
        val current = _messages.value.firstOrNull() ?: return null
        if (current.id != expectedId) return null
        _messages.value = _messages.value.drop(1)
        return current
    }

    suspend fun runTask(
        successMessage: String,
        failureFallback: String = "操作失败",
        announce: Boolean = true,
        block: suspend () -> Unit
    ) {
        require(successMessage.isNotBlank()) { "Success message must not be blank" }
        taskStarted()
        try {
            block()
            if (announce) postMessage(successMessage)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Prefer the error's own message, fall back when it has none.
            postMessage(cause.message?.takeIf { it.isNotBlank() } ?: failureFallback)
        } finally {
            taskFinished()
        }
    }

    internal fun taskStarted() {
        activeTasks.intValue++
    }

    internal fun taskFinished() {
        // Fails on an unmatched finish, which keeps the count from going negative.
        check(activeTasks.intValue > 0) { "No active task to finish" }
        activeTasks.intValue--
    }
}
