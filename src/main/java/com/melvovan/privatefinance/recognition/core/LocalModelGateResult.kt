/*
 * allowed is true only when no check failed, i.e. blockers is empty.
 */
package com.melvovan.privatefinance.recognition.core

data class LocalModelGateResult(val blockers: List<String>) {
    val allowed: Boolean get() = blockers.isEmpty()
}
