/*
 * Deletes one external weight pack by id and version, then refreshes the published list and posts
 * the delete's message.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.runDeleteExternalWeightPack(id: String, version: String) {
    val message = ExternalWeightPackHost.delete(id, version)
    // Both state updates happen on the main dispatcher.
    withContext(Dispatchers.Main) {
        externalWeightPacks.value = ExternalWeightPackHost.snapshot()
        postMessage(message)
    }
}
