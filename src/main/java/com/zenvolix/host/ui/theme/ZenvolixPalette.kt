package com.zenvolix.host.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The Tailwind colours the app names. Zinc is the dark theme's neutral and Slate the light one's;
 * the hues tint tiles, status dots and errors. Only the shades the screens use are listed.
 */
object ZenvolixPalette {
    val White = Color(0xFFFFFFFF)

    val Zinc100 = Color(0xFFF4F4F5)
    val Zinc200 = Color(0xFFE4E4E7)
    val Zinc400 = Color(0xFFA1A1AA)
    val Zinc700 = Color(0xFF3F3F46)
    val Zinc800 = Color(0xFF27272A)
    val Zinc900 = Color(0xFF18181B)
    val Zinc950 = Color(0xFF09090B)

    val Slate50 = Color(0xFFF8FAFC)
    val Slate100 = Color(0xFFF1F5F9)
    val Slate200 = Color(0xFFE2E8F0)
    val Slate500 = Color(0xFF64748B)
    val Slate700 = Color(0xFF334155)
    val Slate900 = Color(0xFF0F172A)

    val Rose50 = Color(0xFFFFF1F2)
    val Rose400 = Color(0xFFFB7185)
    val Rose500 = Color(0xFFF43F5E)
    val Rose600 = Color(0xFFE11D48)
    val Rose700 = Color(0xFFBE123C)
    val Rose950 = Color(0xFF4C0519)

    val amber400 = Color(0xFFFBBF24)
    val amber500 = Color(0xFFF59E0B)
    val emerald400 = Color(0xFF34D399)
    val emerald500 = Color(0xFF10B981)
    val cyan500 = Color(0xFF06B6D4)
    val indigo500 = Color(0xFF6366F1)
}
