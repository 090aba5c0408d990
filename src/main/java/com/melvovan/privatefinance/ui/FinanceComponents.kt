/*
 * Thin Compose wrappers over Material3 that fix the app's defaults, so screens share one look for
 * text, buttons, single-line fields and panels. The panel's fill comes from the surface style
 * provided through LocalSurfaceStyle: fillFor turns that style and the panel's feature flag into a
 * fill kind, and FinancePanel maps the kind onto colours and an optional border.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/** The app's plain building blocks, Material3 underneath. */
@Composable
fun FinanceText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
) = Text(text = text, modifier = modifier, style = style, color = color)

/**
 * Primary buttons are filled Material buttons and secondary ones are outlined; the text is the
 * only content either way.
 */
@Composable
fun FinanceButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = true,
    enabled: Boolean = true,
    text: String,
) {
    if (primary) {
        Button(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
    } else {
        OutlinedButton(onClick = onClick, modifier = modifier, enabled = enabled) { Text(text) }
    }
}

/**
 * Always single line; callers pass a visual transformation when the shown text should differ from
 * the value, for example to mask it.
 */
@Composable
fun FinanceField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) = OutlinedTextField(
    value = value,
    onValueChange = onValueChange,
    label = { Text(label) },
    modifier = modifier,
    singleLine = true,
    visualTransformation = visualTransformation,
)

/** The panel style chosen in settings; null outside the app shell, where panels take the fallback fill. */
val LocalSurfaceStyle = staticCompositionLocalOf<SurfaceStyle?> { null }

/** Which fill a panel takes under a style: feature cards alone are translucent under FeatureTranslucent. */
fun SurfaceStyle?.fillFor(feature: Boolean): SurfaceFillKind = when (this) {
    // No style provided, as outside the app shell, gives the fallback fill.
    null -> SurfaceFillKind.Fallback
    SurfaceStyle.Solid -> SurfaceFillKind.Solid
    SurfaceStyle.Translucent -> SurfaceFillKind.Translucent
    // Under FeatureTranslucent, FinancePanel(feature = true) comes out translucent, while an
    // ordinary panel stays solid.
    SurfaceStyle.FeatureTranslucent -> if (feature) SurfaceFillKind.Translucent else SurfaceFillKind.Solid
}

@Composable
fun FinancePanel(modifier: Modifier = Modifier, feature: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(20.dp)
    val glass = FinanceTheme.semanticColors
    // Only the translucent kind gets a border: a one-dp stroke shading from the glass highlight at
    // the top to the glass stroke at the bottom.
    val (fill, border) = when (LocalSurfaceStyle.current.fillFor(feature)) {
        SurfaceFillKind.Solid -> MaterialTheme.colorScheme.surface to null
        SurfaceFillKind.Translucent -> glass.glass to BorderStroke(1.dp, Brush.verticalGradient(listOf(glass.glassHighlight, glass.glassStroke)))
        SurfaceFillKind.Fallback -> MaterialTheme.colorScheme.surfaceVariant to null
    }
    // Content is laid out in a padded column with fixed spacing, so callers only list their rows.
    Surface(modifier = modifier, shape = shape, color = fill, border = border) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}
