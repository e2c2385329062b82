package com.zenvolix.host.ui.theme

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenvolixThemeTest {
    private val compose = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity that the app's manifest doesn't
    // declare, so the package manager is told about it first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun tokensFollowThemeModeAndAccentPreset() {
        var mode by mutableStateOf(ThemeMode.LIGHT)
        var accent by mutableStateOf(AccentPreset.EMERALD)
        lateinit var tokens: StudioTokens
        compose.setContent {
            ZenvolixTheme(themeMode = mode, accentPreset = accent) { tokens = LocalStudioTokens.current }
        }

        compose.runOnIdle {
            assertFalse(tokens.isDark)
            assertEquals(Color(AccentPreset.EMERALD.lightHex), tokens.brand)
        }
        val lightSurface = tokens.surface

        accent = AccentPreset.OCEAN
        compose.runOnIdle { assertEquals(Color(AccentPreset.OCEAN.lightHex), tokens.brand) }

        // Dark mode switches the brand to the preset's brighter shade and the glass to zinc.
        mode = ThemeMode.DARK
        compose.runOnIdle {
            assertTrue(tokens.isDark)
            assertEquals(Color(AccentPreset.OCEAN.darkHex), tokens.brand)
            assertNotEquals(lightSurface, tokens.surface)
        }
    }
}
