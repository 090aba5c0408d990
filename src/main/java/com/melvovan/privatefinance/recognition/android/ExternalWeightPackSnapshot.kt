package com.melvovan.privatefinance.recognition.android

/** Plain builds always expose `supported = false`. */
data class ExternalWeightPackSnapshot(
    val supported: Boolean = false,
    val packs: List<ExternalWeightPackSlotView> = emptyList(),
    val status: String = "",
)
