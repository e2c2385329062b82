package com.zenvolix.host.data

/** User-visible theme preference. */
enum class ThemeMode(val wireValue: String, val label: String) {
    SYSTEM("system", "System"),
    LIGHT("light", "Light"),
    DARK("dark", "Dark");

    companion object {
        /**
         * Null or unmatched input yields SYSTEM; matching is case-sensitive, so "Dark" also gives
         * SYSTEM.
         */
        fun fromWire(value: String?): ThemeMode =
            entries.firstOrNull { it.wireValue == value } ?: SYSTEM
    }
}
