/*
 * Describes one external weight pack entry with its selection and load outcome.
 */
package com.melvovan.privatefinance.recognition.android

data class ExternalWeightPackSlotView(
    val id: String,
    val version: String,
    val runtime: String,
    val displayName: String?,
    val selected: Boolean,
    val loadSucceeded: Boolean,
)
