/*
 * Renders RecognitionLabPane in the "识别" phase as a navigation destination, using the pane's
 * defaults for all other options.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.melvovan.privatefinance.MainViewModel

/** 识别阶段的 `RecognitionLabPane`。 */
internal class RecognitionRecognizeScreen(
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Only the view model and the phase string are passed to the pane.
        RecognitionLabPane(viewModel, recognitionPhase = "识别")
    }
}
