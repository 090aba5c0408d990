package com.melvovan.privatefinance.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object FinanceTheme {
    val semanticColors: FinanceSemanticColors
        /**
         * Composition-local read, so only callable from composable code.
         */
        @Composable get() = LocalFinanceSemanticColors.current

    val amountStyle
        @Composable get() = MaterialTheme.typography.headlineSmall

    val heroAmountStyle
        /**
         * tnum gives every digit the same width, so changing amounts don't shift sideways.
         */
        @Composable get() = TextStyle(
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "tnum",
            lineHeight = 38.sp,
        )
}
