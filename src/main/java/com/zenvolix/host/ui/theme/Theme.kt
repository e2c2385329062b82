/*
 * Builds the app's Compose theme from a theme mode and an accent preset. ZenvolixTheme picks light
 * or dark, turns the preset's hex values into brand colors, and builds four things from them: a
 * Material 3 color scheme, a StudioTokens set, a ripple configuration, and the system bar icon
 * style. It then provides the flag, tokens and ripple through composition locals and wraps content
 * in MaterialTheme with the shared Inter typography. Code below it reads LocalZenvolixDarkTheme
 * and LocalStudioTokens for values Material's scheme does not carry.
 */
package com.zenvolix.host.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RippleConfiguration
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.zenvolix.host.R
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.ThemeMode

/**
 * Static locals recompose the whole subtree when their value changes. Outside ZenvolixTheme,
 * readers get light mode and default StudioTokens().
 */
val LocalZenvolixDarkTheme = staticCompositionLocalOf { false }

/**
 * ZenvolixTheme supplies a fresh StudioTokens on every composition, built from the same dark flag
 * it puts in LocalZenvolixDarkTheme, so the two locals always agree inside the theme.
 */
val LocalStudioTokens = staticCompositionLocalOf { StudioTokens() }

/**
 * All five weights point at the same font resource, so how distinct they look depends on that
 * file. The family is public so text outside StudioTypography can match it.
 */
val InterFontFamily = FontFamily(
    Font(R.font.inter, weight = FontWeight.Normal),
    Font(R.font.inter, weight = FontWeight.Medium),
    Font(R.font.inter, weight = FontWeight.SemiBold),
    Font(R.font.inter, weight = FontWeight.Bold),
    Font(R.font.inter, weight = FontWeight.ExtraBold)
)

/**
 * Only the listed styles are overridden; any other Typography slot keeps its Material default and
 * does not use InterFontFamily. Letter spacing tightens as size grows, from -0.1sp at 14sp up to
 * -0.7sp at 28sp. Body and label styles keep the default spacing.
 */
private val StudioTypography = Typography(
    headlineMedium = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        letterSpacing = (-0.7).sp
    ),
    headlineSmall = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 24.sp,
        lineHeight = 30.sp,
        letterSpacing = (-0.5).sp
    ),
    titleLarge = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        letterSpacing = (-0.35).sp
    ),
    titleMedium = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
        letterSpacing = (-0.2).sp
    ),
    titleSmall = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 14.sp,
        lineHeight = 19.sp,
        letterSpacing = (-0.1).sp
    ),
    bodyMedium = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 14.sp,
        lineHeight = 20.sp
    ),
    bodySmall = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 12.5.sp,
        lineHeight = 18.sp
    ),
    labelLarge = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 13.5.sp,
        lineHeight = 18.sp
    ),
    labelMedium = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 11.5.sp,
        lineHeight = 15.sp
    ),
    labelSmall = TextStyle(
        fontFamily = InterFontFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 10.5.sp,
        lineHeight = 14.sp
    )
)

/**
 * The defaults (follow the system, emerald accent) apply when a caller passes only content.
 */
@Composable
fun ZenvolixTheme(
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    accentPreset: AccentPreset = AccentPreset.EMERALD,
    content: @Composable () -> Unit
) {
    // isSystemInDarkTheme is read during composition, so in SYSTEM mode a change to the device
    // setting recomposes the theme. LIGHT and DARK ignore the device setting.
    val darkTheme = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
    }
    // Light mode draws on brandLight, brandDark and brandDeep. Dark mode draws on brandDark,
    // brandGlow and, in the tokens, brandDeep.
    val brandLight = Color(accentPreset.lightHex)
    val brandDark = Color(accentPreset.darkHex)
    val brandDeep = Color(accentPreset.deepHex)
    val brandGlow = Color(accentPreset.glowHex)

    val colorScheme = if (darkTheme) {
        // In dark mode, SLATE is the only preset whose text on primary is near-black; every other
        // preset gets white. In light mode, onPrimary is white for all presets.
        val primaryContent = if (accentPreset == AccentPreset.SLATE) {
            ZenvolixPalette.Zinc950
        } else {
            ZenvolixPalette.White
        }

        // primaryContainer is brandDark at 16% alpha, so it shows as a tint over whatever surface
        // lies beneath. The outline is white at 7% alpha for the same reason.
        darkColorScheme(
            primary = brandDark,
            onPrimary = primaryContent,
            primaryContainer = brandDark.copy(alpha = 0.16f),
            onPrimaryContainer = brandGlow,
            secondary = ZenvolixPalette.Zinc200,
            onSecondary = ZenvolixPalette.Zinc950,
            secondaryContainer = ZenvolixPalette.Zinc800,
            onSecondaryContainer = ZenvolixPalette.Zinc100,
            tertiary = brandGlow,
            onTertiary = ZenvolixPalette.Zinc950,
            background = ZenvolixPalette.Zinc950,
            onBackground = ZenvolixPalette.Zinc100,
            surface = ZenvolixPalette.Zinc900,
            onSurface = ZenvolixPalette.Zinc100,
            surfaceVariant = ZenvolixPalette.Zinc800,
            onSurfaceVariant = ZenvolixPalette.Zinc400,
            error = ZenvolixPalette.Rose500,
            onError = ZenvolixPalette.White,
            errorContainer = ZenvolixPalette.Rose950,
            onErrorContainer = ZenvolixPalette.Rose400,
            outline = Color.White.copy(alpha = 0.07f),
            outlineVariant = ZenvolixPalette.Zinc800,
            surfaceContainer = ZenvolixPalette.Zinc900,
            surfaceContainerHigh = ZenvolixPalette.Zinc800,
            surfaceContainerHighest = ZenvolixPalette.Zinc700,
            surfaceContainerLow = ZenvolixPalette.Zinc900,
            surfaceContainerLowest = ZenvolixPalette.Zinc950
        )
    } else {
        // primaryContainer is brandLight at 10% alpha. surfaceContainerHigh and
        // surfaceContainerHighest are both Slate200, so those two levels look the same in light
        // mode.
        lightColorScheme(
            primary = brandLight,
            onPrimary = ZenvolixPalette.White,
            primaryContainer = brandLight.copy(alpha = 0.1f),
            onPrimaryContainer = brandDeep,
            secondary = ZenvolixPalette.Slate700,
            onSecondary = ZenvolixPalette.White,
            secondaryContainer = ZenvolixPalette.Slate100,
            onSecondaryContainer = ZenvolixPalette.Slate900,
            tertiary = brandDark,
            onTertiary = ZenvolixPalette.White,
            background = ZenvolixPalette.Slate50,
            onBackground = ZenvolixPalette.Slate900,
            surface = ZenvolixPalette.White,
            onSurface = ZenvolixPalette.Slate900,
            surfaceVariant = ZenvolixPalette.Slate100,
            onSurfaceVariant = ZenvolixPalette.Slate500,
            error = ZenvolixPalette.Rose600,
            onError = ZenvolixPalette.White,
            errorContainer = ZenvolixPalette.Rose50,
            onErrorContainer = ZenvolixPalette.Rose700,
            outline = ZenvolixPalette.Slate200.copy(alpha = 0.85f),
            outlineVariant = ZenvolixPalette.Slate200,
            surfaceContainer = ZenvolixPalette.Slate100,
            surfaceContainerHigh = ZenvolixPalette.Slate200,
            surfaceContainerHighest = ZenvolixPalette.Slate200,
            surfaceContainerLow = ZenvolixPalette.Slate50,
            surfaceContainerLowest = ZenvolixPalette.White
        )
    }

    // Arguments are positional and most are Color, so reordering StudioTokens' parameters would
    // silently swap colors here. Dark mode passes brandDark, brandGlow, brandDeep, brandGlow where
    // light mode passes brandLight, brandDark, brandDeep, brandDark.
    val tokens = if (darkTheme) {
        StudioTokens(
            true,
            accentPreset,
            brandDark,
            brandGlow,
            brandDeep,
            brandGlow,
            Color(0xCC18181B),
            Color.White.copy(alpha = 0.08f),
            Color.White.copy(alpha = 0.11f),
            Color.Black.copy(alpha = 0.28f),
            Color.White.copy(alpha = 0.06f),
            Color(0xDF141417),
            Color.White.copy(alpha = 0.11f)
        )
    } else {
        // Same order as the dark branch, with false, the same preset, and light-mode colors.
        StudioTokens(
            false,
            accentPreset,
            brandLight,
            brandDark,
            brandDeep,
            brandDark,
            Color(0xF5FFFFFF),
            ZenvolixPalette.Slate200.copy(alpha = 0.85f),
            Color.White,
            ZenvolixPalette.Slate50.copy(alpha = 0.85f),
            ZenvolixPalette.Slate200.copy(alpha = 0.65f),
            Color(0xECFFFFFF),
            ZenvolixPalette.Slate200.copy(alpha = 0.9f)
        )
    }

    // Ripples are white in dark mode and Slate900 in light mode. Every dark alpha is higher than
    // its light counterpart, for example 0.24 against 0.16 in the fourth slot, so feedback stays
    // visible on dark surfaces.
    val rippleConfiguration = if (darkTheme) {
        RippleConfiguration(
            color = Color.White,
            rippleAlpha = RippleAlpha(0.14f, 0.18f, 0.12f, 0.24f)
        )
    } else {
        RippleConfiguration(
            color = ZenvolixPalette.Slate900,
            rippleAlpha = RippleAlpha(0.10f, 0.14f, 0.08f, 0.16f)
        )
    }

    // The view is only used to reach the hosting window for the bar icons.
    val view = LocalView.current
    // Layout previews report edit mode, and they have no real window to restyle.
    if (!view.isInEditMode) {
        // Keep system bar icons readable against the current theme
        SideEffect {
            // The safe cast leaves window null when the context is not an Activity itself, and
            // then the bars are left untouched.
            val window = (view.context as? Activity)?.window
            if (window != null) {
                // SideEffect runs after each successful composition, so a theme switch re-applies
                // the bar style on the next frame.
                val insetsController = WindowCompat.getInsetsController(window, view)
                // Light appearance means dark icons, so light mode gets dark icons and dark mode
                // gets light ones.
                insetsController.isAppearanceLightStatusBars = !darkTheme
                insetsController.isAppearanceLightNavigationBars = !darkTheme
            }
        }
    }

    // These locals sit outside MaterialTheme, so content reads the theme's dark flag, tokens and
    // ripple next to the Material scheme. Nested ZenvolixTheme calls override them for their
    // subtree.
    CompositionLocalProvider(
        LocalZenvolixDarkTheme provides darkTheme,
        LocalStudioTokens provides tokens,
        LocalRippleConfiguration provides rippleConfiguration
    ) {
        // StudioTypography is the same for every mode and preset; only the color scheme varies.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = StudioTypography,
            content = content
        )
    }
}
