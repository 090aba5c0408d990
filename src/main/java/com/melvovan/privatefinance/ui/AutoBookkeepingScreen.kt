/*
 * Turns AutoBookkeepingPane into a navigation destination, called as a composable with the current
 * animation scope and back stack entry.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.melvovan.privatefinance.MainViewModel

/** 导航目的地：显示 `AutoBookkeepingPane`。 */
internal class AutoBookkeepingScreen(
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The pane receives only the view model given at construction.
        AutoBookkeepingPane(viewModel)
    }
}
