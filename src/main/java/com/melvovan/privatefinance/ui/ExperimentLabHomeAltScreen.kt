/*
 * An alternate navigation destination whose composable invoke renders ExperimentLabHomePane
 * exactly as ExperimentLabHomeScreen does.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.melvovan.privatefinance.MainViewModel

/** 另一导航目的地，同样显示 `ExperimentLabHomePane`。 */
internal class ExperimentLabHomeAltScreen(
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Only the view model from construction is passed to the pane.
        ExperimentLabHomePane(viewModel)
    }
}
