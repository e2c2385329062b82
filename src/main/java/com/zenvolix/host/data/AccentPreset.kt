/*
 * Maps a stored string key to one of six colour themes, each holding four 32-bit colour values and
 * a display label. fromWire is the lookup and never returns null.
 */
package com.zenvolix.host.data

/**
 * Predefined accent colour presets.
 * Each preset provides light-mode, dark-mode, deep and glow colour values.
 */
enum class AccentPreset(
    val wireValue: String,
    val label: String,
    val lightHex: Long,
    val darkHex: Long,
    val deepHex: Long,
    val glowHex: Long,
) {
    /** Default look. */
    EMERALD(
        wireValue = "emerald",
        label = "Emerald",
        lightHex = 0xFF059669,
        darkHex = 0xFF10B981,
        deepHex = 0xFF047857,
        glowHex = 0xFF34D399,
    ),
    OCEAN(
        wireValue = "ocean",
        label = "Ocean",
        lightHex = 0xFF2563EB,
        darkHex = 0xFF3B82F6,
        deepHex = 0xFF1D4ED8,
        glowHex = 0xFF60A5FA,
    ),
    /**
     * Label and wire value differ here ("Violet" vs "purple"), as they do for SLATE, so saved
     * settings must use wireValue, not the label.
     */
    PURPLE(
        wireValue = "purple",
        label = "Violet",
        lightHex = 0xFF7C3AED,
        darkHex = 0xFF8B5CF6,
        deepHex = 0xFF6D28D9,
        glowHex = 0xFFA78BFA,
    ),
    SUNSET(
        wireValue = "sunset",
        label = "Sunset",
        lightHex = 0xFFEA580C,
        darkHex = 0xFFF97316,
        deepHex = 0xFFC2410C,
        glowHex = 0xFFFB923C,
    ),
    ROSE(
        wireValue = "rose",
        label = "Rose",
        lightHex = 0xFFE11D48,
        darkHex = 0xFFF43F5E,
        deepHex = 0xFFBE123C,
        glowHex = 0xFFFB7185,
    ),
    SLATE(
        wireValue = "slate",
        label = "Monochrome",
        lightHex = 0xFF334155,
        darkHex = 0xFF94A3B8,
        deepHex = 0xFF1E293B,
        glowHex = 0xFFCBD5E1,
    );

    /**
     * Matching is exact and case-sensitive: "ocean" gives OCEAN, but "Ocean", "OCEAN" or null give
     * EMERALD.
     */
    companion object {
        /** Unknown or missing values fall back to [EMERALD]. */
        fun fromWire(value: String?): AccentPreset =
            entries.firstOrNull { it.wireValue == value } ?:EMERALD
    }
}
