/*
 * Pairs a weight pack manifest and directory with its selected and load-succeeded flags.
 */
package com.melvovan.privatefinance.recognition.core

import java.nio.file.Path

data class ExternalWeightPackSlot(
    val manifest: WeightPackManifest,
    val directory: Path,
    val selected: Boolean,
    val loadSucceeded: Boolean,
)
