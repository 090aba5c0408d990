/*
 * Shows the screenshot panel inside a lazy list item and runs the countdown for a timed screenshot
 * window. SystemClock.elapsedRealtime, which ignores wall-clock changes, is polled once a second
 * and turned into a remaining-time label for ScreenshotPanelContent. When the clock reaches
 * expiresAt, the loop calls protectNow itself.
 */
package com.melvovan.privatefinance.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.melvovan.privatefinance.security.screenshotRemainingLabel

@Composable
internal fun LazyItemScope.ScreenshotItemContent(
    screenshotControl: ScreenshotControl,
) {
    val expiresAt = screenshotControl.expiresAt
    // Keyed on expiresAt, so a new window resets the stored clock instead of keeping a stale
    // reading.
    var screenshotNow by remember(expiresAt) { mutableStateOf(SystemClock.elapsedRealtime()) }
    // Refreshes the clock once a second until the timed window ends, then restores protection.
    LaunchedEffect(screenshotControl.mode, expiresAt) {
        if (expiresAt != null) {
            while (true) {
                val current = SystemClock.elapsedRealtime()
                screenshotNow = current
                if (current >= expiresAt) {
                    screenshotControl.protectNow()
                    break
                }
                kotlinx.coroutines.delay(1_000)
            }
        }
    }
    // Null when no window is set; otherwise the millisecond gap to expiry is passed on, so an
    // expiresAt 5000 ms after the last tick passes 5000.
    val remaining = expiresAt?.let { screenshotRemainingLabel(it - screenshotNow) }

    FinancePanel(Modifier.fillMaxWidth()) {
        ScreenshotPanelContent(screenshotControl, remaining)
    }
}
