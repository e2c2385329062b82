package com.zenvolix.host.features.battery

/**
 * The three views of the Battery route, picked from the dock; the label is also the top bar's
 * subtitle while the route is open.
 */
enum class BatteryTab(val label: String) {
    LIVE("Live"),
    HEALTH("Health"),
    HISTORY("History"),
}
