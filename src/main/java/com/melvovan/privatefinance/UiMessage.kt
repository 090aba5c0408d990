/*
 * Holds one queued feedback message with its id, text and optional undo action.
 */
package com.melvovan.privatefinance

data class UiMessage(
    val id: Long,
    val text: String,
    val undo: (() -> Unit)? = null
)
