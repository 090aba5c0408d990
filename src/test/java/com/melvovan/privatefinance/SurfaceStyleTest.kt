/*
 * Checks that a panel style picked in the look settings is stored under SurfaceStyle.SETTINGS_KEY,
 * is read back by a second app launch, and maps to a fill kind per panel through fillFor. The
 * first launch taps the style and reads the stored id. The second launch only waits for idle and
 * reads the view model's surfaceStyle, so the value must have come from storage.
 */
package com.melvovan.privatefinance

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.melvovan.privatefinance.ui.SurfaceFillKind
import com.melvovan.privatefinance.ui.SurfaceStyle
import com.melvovan.privatefinance.ui.fillFor
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SurfaceStyleTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(freshInstall()).around(compose)

    @Test
    fun theChosenPanelStyleIsKeptAndDecidesEachPanelsFill() {
        launchApp().use { scenario ->
            compose.enter()
            compose.openSettings("look")
            compose.tap(SurfaceStyle.FeatureTranslucent.label)
            val stored = scenario.viewModel().services.settings.get(SurfaceStyle.SETTINGS_KEY)
            assertEquals(SurfaceStyle.FeatureTranslucent, SurfaceStyle.fromId(stored))
        }
        launchApp().use { scenario ->
            compose.waitForIdle()
            assertEquals(SurfaceStyle.FeatureTranslucent, scenario.viewModel().surfaceStyle.value)
        }
        // FeatureTranslucent is translucent only on feature panels, while Translucent applies to
        // every panel.
        assertEquals(SurfaceFillKind.Translucent, SurfaceStyle.FeatureTranslucent.fillFor(feature = true))
        assertEquals(SurfaceFillKind.Solid, SurfaceStyle.FeatureTranslucent.fillFor(feature = false))
        assertEquals(SurfaceFillKind.Translucent, SurfaceStyle.Translucent.fillFor(feature = false))
        // fillFor is called on a null style, which yields the Fallback fill.
        assertEquals(SurfaceFillKind.Fallback, null.fillFor(feature = true))
        // An id that no style matches falls back to Solid.
        assertEquals(SurfaceStyle.Solid, SurfaceStyle.fromId("unknown"))
    }
}
