/*
 * Named states an ADB connection can report, including a distinct ERROR state.
 */
package com.zenvolix.host.core.adb

enum class AdbConnectionState {
    DISCONNECTED,
    DISCOVERING,
    PAIRING,
    CONNECTING,
    CONNECTED,
    ERROR
}
