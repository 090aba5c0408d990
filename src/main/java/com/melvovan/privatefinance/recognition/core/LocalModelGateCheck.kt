/*
 * key also serves as the blocker name; label is display text.
 */
package com.melvovan.privatefinance.recognition.core

data class LocalModelGateCheck(val key: String, val passed: Boolean, val label: String)
