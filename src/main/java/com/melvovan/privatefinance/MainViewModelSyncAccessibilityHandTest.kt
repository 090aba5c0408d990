/*
 * Publishes the given accessibility hand-test snapshot by assigning it to the view model's state
 * value, replacing any previous one.
 */
package com.melvovan.privatefinance

import com.melvovan.privatefinance.recognition.android.AccessibilityHandTestSnapshot

internal class MainViewModelSyncAccessibilityHandTest(
    private val viewModel: MainViewModel,
    private val hand: AccessibilityHandTestSnapshot
) {
    suspend fun execute() {
        viewModel.accessibilityHandTest.value = hand
    }
}
