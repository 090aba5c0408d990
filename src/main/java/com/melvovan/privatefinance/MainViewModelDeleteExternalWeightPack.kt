/*
 * Republishes the external weight-pack list from ExternalWeightPackHost's current snapshot, then
 * posts the supplied message to the user.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost

internal class MainViewModelDeleteExternalWeightPack(
    private val viewModel: MainViewModel,
    private val message: String
) {
    suspend fun execute() {
        viewModel.externalWeightPacks.value =
            ExternalWeightPackHost.snapshot()
        viewModel.postMessage(message)
    }
}
