/*
 * Republishes the external weight-pack list by setting the view model's value to
 * ExternalWeightPackHost's current snapshot, without posting any message.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost

internal class MainViewModelSyncExternalWeightPacks(
    private val viewModel: MainViewModel
) {
    suspend fun execute() {
        viewModel.externalWeightPacks.value =
            ExternalWeightPackHost.snapshot()
    }
}
