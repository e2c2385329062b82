package com.zenvolix.host.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenvolix.host.data.AccentPreset

/**
 * The studio look beyond Material's colour scheme: the accent in four strengths and the glassy
 * surfaces of cards, nested tiles and the dock. ZenvolixTheme builds one per theme and accent
 * (positionally, so the order here is binding); the defaults are the light Emerald values that
 * readers outside the theme get.
 */
@Immutable
data class StudioTokens(
    val isDark: Boolean = false,
    val accentPreset: AccentPreset = AccentPreset.EMERALD,
    val brand: Color = Color(AccentPreset.EMERALD.lightHex),
    val brandBright: Color = Color(AccentPreset.EMERALD.darkHex),
    val brandDeep: Color = Color(AccentPreset.EMERALD.deepHex),
    val brandGlow: Color = Color(AccentPreset.EMERALD.darkHex),
    val surface: Color = Color(0xF5FFFFFF),
    val border: Color = ZenvolixPalette.Slate200.copy(alpha = 0.85f),
    val highlight: Color = Color.White,
    // Nested tiles sit on a card, so they are darker than it in dark mode and greyer in light.
    val secondarySurface: Color = ZenvolixPalette.Slate50.copy(alpha = 0.85f),
    val separator: Color = ZenvolixPalette.Slate200.copy(alpha = 0.65f),
    val dockSurface: Color = Color(0xECFFFFFF),
    val dockBorder: Color = ZenvolixPalette.Slate200.copy(alpha = 0.9f),
) {
    /** The same grey as the colour scheme's onSurfaceVariant. */
    val mutedText: Color get() = if (isDark) ZenvolixPalette.Zinc400 else ZenvolixPalette.Slate500

    /** Corner radius of nested tiles, buttons and fields. */
    val elementRadius: Dp get() = 14.dp

    val spacing: Spacing get() = Spacing

    /** Plain numbers, read as `tokens.spacing.md.dp`. */
    object Spacing {
        const val sm = 8
        const val md = 16
    }
}
