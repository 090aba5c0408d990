/*
 * Renders RecognitionLabPane in the "学习" phase with learnMode and whiteLight both forced to true.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.melvovan.privatefinance.MainViewModel

/** 学习阶段的 `RecognitionLabPane`，打开两个附加开关。 */
internal class RecognitionLearnScreen(
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Sets both switches explicitly, which is how this screen differs from
        // RecognitionLearnAltScreen.
        RecognitionLabPane(viewModel, recognitionPhase = "学习", learnMode = true, whiteLight = true)
    }
}
