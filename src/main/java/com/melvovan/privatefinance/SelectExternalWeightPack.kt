package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.selectExternalWeightPack(id: String, version: String) {
    val message = ExternalWeightPackHost.select(id, version)
    // Selection runs on the caller's dispatcher, and only the snapshot and message are published
    // on Main.
    withContext(Dispatchers.Main) {
        externalWeightPacks.value = ExternalWeightPackHost.snapshot()
        postMessage(message)
    }
}
