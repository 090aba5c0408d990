/*
 * Immutable pair of integer left and top values, compared by value.
 */
package com.melvovan.privatefinance.recognition.core

data class CosmeticPatch(
    val left: Int,
    val top: Int,
)
