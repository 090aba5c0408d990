/*
 * Names a chosen external weight pack by its id and version.
 */
package com.melvovan.privatefinance.recognition.core

data class ExternalWeightPackSelection(
    val id: String,
    val version: String,
)
