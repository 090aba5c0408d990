/*
 * Renders RecognitionLabPane in the "学习" phase, like RecognitionLearnScreen, except that learnMode
 * and whiteLight keep the pane's default values.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.melvovan.privatefinance.MainViewModel

/** 学习阶段的 `RecognitionLabPane`，使用默认开关。 */
internal class RecognitionLearnAltScreen(
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Passing only the phase leaves the two switches at the pane's defaults.
        RecognitionLabPane(viewModel, recognitionPhase = "学习")
    }
}
