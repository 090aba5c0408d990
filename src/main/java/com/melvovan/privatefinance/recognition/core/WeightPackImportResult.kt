/*
 * Outcome of importing a weight pack: the manifest, or a refusal reason.
 */
package com.melvovan.privatefinance.recognition.core

sealed class WeightPackImportResult {
    data class Imported(val manifest: WeightPackManifest) : WeightPackImportResult()
    data class Refused(val reason: String) : WeightPackImportResult()
}
