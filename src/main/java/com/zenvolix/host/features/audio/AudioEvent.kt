/*
 * One timestamped log entry, with an optional device name.
 */
package com.zenvolix.host.features.audio

data class AudioEvent(
    val timestamp: Long = System.currentTimeMillis(),
    val type: AudioEventType,
    val description: String,
    val deviceName: String? = null
)
