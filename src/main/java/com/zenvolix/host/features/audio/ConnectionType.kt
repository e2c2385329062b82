/*
 * Kinds of connection an audio device can use, each with a display label.
 */
package com.zenvolix.host.features.audio

enum class ConnectionType(val label: String) {
    BUILTIN("Built-in"),
    BLUETOOTH("Bluetooth"),
    USB("USB"),
    WIRED("Wired"),
    HDMI("HDMI"),
    UNKNOWN("Other")
}
