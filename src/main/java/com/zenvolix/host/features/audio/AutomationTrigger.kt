/*
 * Device connect and disconnect events that an automation rule can react to, each with a readable
 * label for display.
 */
package com.zenvolix.host.features.audio

enum class AutomationTrigger(val label: String) {
    BLUETOOTH_CONNECTED("Bluetooth connected"),
    BLUETOOTH_DISCONNECTED("Bluetooth disconnected"),
    USB_CONNECTED("USB audio connected"),
    USB_DISCONNECTED("USB audio disconnected"),
    HEADPHONES_CONNECTED("Headphones plugged in"),
    HEADPHONES_DISCONNECTED("Headphones unplugged")
}
