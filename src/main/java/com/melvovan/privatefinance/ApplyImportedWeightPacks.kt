/*
 * Replaces the published weight-pack list with the host's current snapshot, then posts the
 * message.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.ExternalWeightPackHost

internal fun MainViewModel.applyImportedWeightPacks(message: String) {
    externalWeightPacks.value = ExternalWeightPackHost.snapshot()
    postMessage(message)
}
