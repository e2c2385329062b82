package com.zenvolix.host.ui.screens

/**
 * Ordinals follow declaration order, so reordering entries changes each page's ordinal.
 */
private enum class OnboardingPage {
    WELCOME,
    THEME,
    MODULES,
    NOTIFICATIONS,
    ZENVOLIX,
    FILES,
    SHELL,
    BATTERY,
    AUDIO,
    WIFI_SHARE,
    EXPLORE,
    READY,
}
