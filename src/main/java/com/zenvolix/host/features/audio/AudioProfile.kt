package com.zenvolix.host.features.audio

/**
 * A named preset pairing a preferred input type with a preferred output type; a null type means
 * "no preference" and leaves that side's lock alone when the profile is applied. icon is a
 * Material symbol name kept as text (for example "headset_mic"). isActive is not stored with the
 * profile: AudioProfileManager derives it from the one active id on every load.
 */
data class AudioProfile(
    val id: String,
    val name: String,
    val icon: String,
    val inputDeviceType: AudioDeviceType?,
    val outputDeviceType: AudioDeviceType?,
    val isActive: Boolean = false
)
