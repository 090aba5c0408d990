/*
 * Turns ComposerPane into a navigation destination and reports a discard by writing to a
 * MutableState that the creator of this screen owns and can observe.
 */
package com.melvovan.privatefinance.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

import com.melvovan.privatefinance.MainViewModel

/** 导航目的地：显示 `ComposerPane`，丢弃回调将 `discard` 置为 true。 */
internal class ComposerPaneScreen(
    private val viewModel: MainViewModel,
    private val discard: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // remember keeps the same lambda across recompositions, so ComposerPane gets a stable
        // callback; nothing in this class sets the flag back to false.
        val onDiscard = remember {
            { discard.value = true }
        }
        ComposerPane(viewModel, onDiscard = onDiscard)
    }
}
