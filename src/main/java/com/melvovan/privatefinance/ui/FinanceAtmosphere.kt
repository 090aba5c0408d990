/*
 * Draws the app's backdrop behind screen content and offers a picker for choosing among atmosphere
 * presets. FinanceAtmosphere stacks the backdrop beneath its content in a full-size Box.
 * AtmosphereBackdrop fills with a preset's solid colour, or shows the cropped wallpaper image when
 * the preset has none. AtmospherePicker lays out one tappable swatch per preset in a wrapping row
 * and reports each tap through onSelect. It keeps no selection of its own, so the caller must pass
 * the chosen preset back as selected for the highlight to move.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.melvovan.privatefinance.R

/**
 * Joined with preset.id to build each swatch's test tag, so tests can locate a swatch by its
 * preset id.
 */
const val SETTINGS_ATMOSPHERE_TAG_PREFIX = "settings_atmosphere_"

@Composable
fun FinanceAtmosphere(
    preset: AtmospherePreset = AtmospherePreset.Silk,
    content: @Composable () -> Unit,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        // Order matters: the backdrop is emitted first, so content drawn after it appears on top.
        AtmosphereBackdrop(preset = preset, modifier = Modifier.fillMaxSize())
        content()
    }
}

@Composable
fun AtmosphereBackdrop(
    preset: AtmospherePreset,
    modifier: Modifier = Modifier,
) {
    val solid = preset.solidColor
    // A null solidColor is what selects the wallpaper image; any non-null colour replaces the
    // image entirely.
    if (solid != null) {
        Box(modifier = modifier.background(solid))
    } else {
        // A null contentDescription keeps this image out of accessibility announcements. Crop
        // scales the image to cover the bounds and trims the overflow rather than leaving empty
        // bands.
        Image(
            painter = painterResource(R.drawable.wallpaper),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
fun AtmospherePicker(
    selected: AtmospherePreset,
    onSelect: (AtmospherePreset) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(16.dp)
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Emits one swatch per entry of AtmospherePreset.entries, in that order.
        AtmospherePreset.entries.forEach { preset ->
            val isSelected = preset == selected
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Clipping comes before the background, click and border modifiers, so the fill,
                // ripple and outline all follow the 16dp rounded shape.
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(shape)
                        .then(preset.solidColor?.let { Modifier.background(it) } ?: Modifier)
                        .clickable(role = Role.Button) { onSelect(preset) }
                        .semantics {
                            // Exposing the label and selected state lets screen readers announce
                            // which preset is active, because the box itself has no visible text.
                            contentDescription = preset.label
                            this.selected = isSelected
                            role = Role.Button
                        }
                        .testTag(SETTINGS_ATMOSPHERE_TAG_PREFIX + preset.id)
                        .border(
                            if (isSelected) 2.dp else 1.dp,
                            if (isSelected) colors.primary else colors.outline.copy(alpha = 0.28f),
                            shape,
                        ),
                ) {
                    // Presets without a solid colour preview the wallpaper image
                    if (preset.solidColor == null) {
                        Image(
                            painter = painterResource(R.drawable.wallpaper),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // At 72dp the label is wider than the 52dp swatch, so every column in the flow row
                // has the same width whatever the label length.
                FinanceText(
                    text = preset.label,
                    modifier = Modifier.width(72.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = if (isSelected) colors.primary else colors.onSurfaceVariant,
                )
            }
        }
    }
}
