/*
 * Attaches a review version string to a cosmetic patch, compared by value.
 */
package com.melvovan.privatefinance.recognition.android

import com.melvovan.privatefinance.recognition.core.CosmeticPatch

public data class ReviewedCosmeticRegion(
    val patch: CosmeticPatch,
    val reviewVersion: String,
)
