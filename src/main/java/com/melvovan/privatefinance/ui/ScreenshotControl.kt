/*
 * Bundles screenshot access state with callbacks for changing it; the defaults describe a
 * protected, unavailable control whose actions do nothing.
 */
package com.melvovan.privatefinance.ui

import com.melvovan.privatefinance.security.ScreenshotAccessMode

data class ScreenshotControl(
    val mode: ScreenshotAccessMode = ScreenshotAccessMode.Protected,
    val expiresAt: Long? = null,
    val available: Boolean = false,
    val allowForForeground: () -> Unit = {},
    val allowForTenMinutes: () -> Unit = {},
    val protectNow: () -> Unit = {},
)
