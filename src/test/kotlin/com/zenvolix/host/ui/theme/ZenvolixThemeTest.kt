package com.zenvolix.host.ui.theme

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.ui.screens.StudioAppDriver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** #3: the top bar's theme button and the accent preset, read from what MainActivity draws. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The device is in night mode, so System shows dark where Light shows light.
@Config(qualifiers = "w411dp-h2000dp-night-xhdpi")
class ZenvolixThemeTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)

    @After
    fun close() { app.close() }

    // The screenshot lets the colours settle and keeps the picture; the window is then drawn again.
    private fun drawn(name: String): Bitmap {
        app.screenshot(name)
        val view = app.window.decorView
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    // Low on the left edge nothing but the ambient background is drawn.
    private fun background(name: String) = drawn(name).let { it.getPixel(1, it.height * 3 / 4) }

    private fun Bitmap.count(colour: Long): Int {
        val all = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        return all.count { it == Color(colour).toArgb() }
    }

    private fun cycleTo(mode: ThemeMode) {
        rule.onNodeWithContentDescription("Theme: ", substring = true).performClick()
        app.waitUntil { app.viewModel.themeMode.value == mode }
    }

    @Test
    fun topBarCyclesSystemLightDarkAndTheAccentRecoloursTheBrand() {
        app.freshStore(onboardingDone = true)
        app.start()
        app.waitFor("Access & Privileges")
        val dark = ZenvolixPalette.Zinc950.toArgb()
        assertEquals(dark, background("theme-system"))
        cycleTo(ThemeMode.LIGHT)
        assertEquals(ZenvolixPalette.Slate50.toArgb(), background("theme-light"))
        cycleTo(ThemeMode.DARK)
        assertEquals(dark, background("theme-dark"))
        cycleTo(ThemeMode.SYSTEM)
        assertEquals(dark, background("theme-system-again"))

        // The selected theme segment in Settings is filled with the brand colour.
        rule.onNodeWithContentDescription("Settings").performClick()
        app.waitFor("Open setup wizard")
        val emerald = drawn("accent-emerald")
        assertTrue(emerald.count(AccentPreset.EMERALD.darkHex) > emerald.count(AccentPreset.OCEAN.darkHex))
        app.tap(AccentPreset.OCEAN.label)
        app.waitUntil { app.viewModel.accentPreset.value == AccentPreset.OCEAN }
        val ocean = drawn("accent-ocean")
        assertTrue(ocean.count(AccentPreset.OCEAN.darkHex) > ocean.count(AccentPreset.EMERALD.darkHex))
    }
}
