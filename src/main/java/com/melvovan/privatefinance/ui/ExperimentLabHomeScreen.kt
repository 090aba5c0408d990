/*
 * Turns ExperimentLabHomePane into a navigation destination, called as a composable with the
 * animation scope and back stack entry.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.melvovan.privatefinance.MainViewModel

/** 导航目的地：显示 `ExperimentLabHomePane`。 */
internal class ExperimentLabHomeScreen(
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The pane gets only the stored view model.
        ExperimentLabHomePane(viewModel)
    }
}
