package com.zenvolix.host.features.audio

/**
 * Equality compares every field, including isConnected and isLocked; use stableKey to recognise
 * the same device.
 */
data class AudioDevice(
    val id: Int,
    val name: String,
    val type: AudioDeviceType,
    val category: AudioDeviceCategory,
    val connectionType: ConnectionType,
    val isConnected: Boolean = true,
    val isLocked: Boolean = false,
    val address: String = "",
    val alternativeIds: List<Int> = emptyList(),
    val rawType: Int = 0
) {
    /**
     * Stable key for matching devices across reconnections.
     * Combines type, trimmed address and trimmed name.
     */
    val stableKey: String get() = "${type.name}|${address.trim()}|${name.trim()}"
}
