/*
 * Holds the shadow flag and similar negative memories; defaults give a disabled, empty state.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.SimilarNegativeMemory

data class SimilarMemoryState(
    val shadowEnabled: Boolean = false,
    val memories: List<SimilarNegativeMemory> = emptyList(),
)
