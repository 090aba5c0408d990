/*
 * Holds one captured accessibility node's view id and text, plus three flags that default to
 * false.
 */
package com.melvovan.privatefinance.recognition.core

data class AccessibilityNodeSnapshot(
    val viewId: String,
    val text: String,
    val editable: Boolean = false,
    val password: Boolean = false,
    val sensitive: Boolean = false,
)
