/*
 * Routing approaches the user can pick, each with a label and a one-line summary; ADVANCED needs
 * ADB media routing.
 */
package com.zenvolix.host.features.audio

enum class RoutingMode(val label: String, val summary: String) {
    STANDARD("Call / VoIP", "Android communication device routing"),
    ADVANCED("System Force (ADB)", "System-wide media & mic override via ADB")
}
