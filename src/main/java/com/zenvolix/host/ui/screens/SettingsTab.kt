package com.zenvolix.host.ui.screens

/**
 * Label holds the display text; entries and ordinals follow declaration order.
 */
enum class SettingsTab(val label: String) {
    GENERAL("General"),
    MODULES("Modules"),
    ACCESS("Access"),
    ZENVOLIX("Zenvolix"),
    FILES("Files"),
    BATTERY("Battery"),
    AUDIO("Audio"),
    EXPLORE("Explore"),
    WIFI("Wi-Fi"),
}
