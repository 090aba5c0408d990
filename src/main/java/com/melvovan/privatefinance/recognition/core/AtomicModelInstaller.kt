/*
 * Contract for installing a local model from a manifest, exposing the current install state and a
 * cancel call.
 */
package com.melvovan.privatefinance.recognition.core

interface AtomicModelInstaller {
    val state: ModelInstallState
    fun install(manifest: LocalModelManifest): ModelInstallState
    fun cancel()
}
