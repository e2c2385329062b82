package com.zenvolix.host.core.adb

/** A row rendered in the ADB terminal pane. */
data class TerminalEntry(
    val id: Long,
    val text: String,
    val isCommand: Boolean = false,
    val isError: Boolean = false,
    val timestamp: Long = System.currentTimeMillis(),
)
