/*
 * Lists the kinds of audio device, each paired with a readable label, with UNKNOWN as the
 * catch-all kind.
 */
package com.zenvolix.host.features.audio

enum class AudioDeviceType(val friendlyName: String) {
    PHONE_MIC("Phone Mic"),
    BLUETOOTH_MIC("Bluetooth Mic"),
    USB_MIC("USB Mic"),
    WIRED_MIC("Wired Headset Mic"),
    SPEAKER("Phone Speaker"),
    EARPIECE("Earpiece"),
    WIRED_HEADPHONES("Wired Headphones"),
    WIRED_HEADSET("Wired Headset"),
    BLUETOOTH_AUDIO("Bluetooth Audio"),
    USB_AUDIO("USB Audio"),
    HDMI_AUDIO("HDMI Audio"),
    UNKNOWN("Audio Device")
}
