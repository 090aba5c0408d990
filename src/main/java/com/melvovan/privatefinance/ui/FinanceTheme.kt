/*
 * Builds the app theme by choosing a light or dark Material color scheme together with the
 * matching FinanceSemanticColors set, and supplies fixed text styles for amounts.
 * FinanceTheme(darkTheme, content) must wrap the UI so that FinanceTheme.semanticColors reads the
 * matching set through LocalFinanceSemanticColors; outside that wrapper the light set is the
 * default.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object FinanceTheme {
    val semanticColors: FinanceSemanticColors
        @Composable get() = LocalFinanceSemanticColors.current

    val amountStyle
        @Composable get() = MaterialTheme.typography.headlineSmall

    /**
     * The "tnum" feature gives every digit the same width, so amounts line up in columns and keep
     * their width as digits change.
     */
    val heroAmountStyle
        @Composable get() = TextStyle(
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFeatureSettings = "tnum",
            lineHeight = 38.sp,
        )
}

/**
 * A static local recomposes everything under its provider when the value changes, rather than
 * tracking each reader; here the value changes only with darkTheme.
 */
val LocalFinanceSemanticColors = staticCompositionLocalOf { lightSemanticColors }

private val lightSemanticColors = FinanceSemanticColors(
    warning = Color(0xFFB45309),
    glass = Color(0xCCFFFFFF),
    glassStroke = Color(0x33FFFFFF),
    glassHighlight = Color(0x66FFFFFF),
    atmosphereTop = Color(0xFFF4EFE6),
    atmosphereBottom = Color(0xFFE7DDCB),
    atmosphereBlob = Color(0xFFD9C7A7),
)

private val darkSemanticColors = FinanceSemanticColors(
    warning = Color(0xFFFBBF24),
    glass = Color(0xB31C2026),
    glassStroke = Color(0x33FFFFFF),
    glassHighlight = Color(0x1FFFFFFF),
    atmosphereTop = Color(0xFF14171C),
    atmosphereBottom = Color(0xFF0B0D10),
    atmosphereBlob = Color(0xFF2A3140),
)

@Composable
fun FinanceTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Only primary and secondary are overridden; every other role keeps the Material default for
    // that mode.
    val scheme = if (darkTheme) {
        darkColorScheme(primary = Color(0xFF81C784), secondary = Color(0xFF90CAF9))
    } else {
        lightColorScheme(primary = Color(0xFF2E7D32), secondary = Color(0xFF1565C0))
    }
    CompositionLocalProvider(LocalFinanceSemanticColors provides if (darkTheme) darkSemanticColors else lightSemanticColors) {
        // Text drawn straight on the backdrop (titles) reads on a dark one too.
        MaterialTheme(colorScheme = scheme) { CompositionLocalProvider(LocalContentColor provides scheme.onBackground, content = content) }
    }
}
