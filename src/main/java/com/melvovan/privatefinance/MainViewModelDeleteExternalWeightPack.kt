package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost

internal class MainViewModelDeleteExternalWeightPack(
    private val view: MainViewModel,
    private val message: String
) {
    suspend fun execute() {
        // Refreshes the published list before posting the message, so observers see both together.
        view.externalWeightPacks.value =
            ExternalWeightPackHost.snapshot()
        view.postMessage(message)
    }
}
