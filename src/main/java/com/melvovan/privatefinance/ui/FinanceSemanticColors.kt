/*
 * Groups the extra colors the theme supplies beside Material's color scheme; FinanceTheme.kt
 * builds one set for light and one for dark.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.ui.graphics.Color

data class FinanceSemanticColors(
    val warning: Color,
    val glass: Color,
    val glassStroke: Color,
    val glassHighlight: Color,
    val atmosphereTop: Color,
    val atmosphereBottom: Color,
    val atmosphereBlob: Color,
)
