/*
 * Holds one immutable snapshot of an ADB connection's status, with its discovered ports and
 * granted permissions.
 */
package com.zenvolix.host.core.adb

/**
 * The defaults describe a disconnected, unpaired loopback host with no known ports or permissions.
 */
data class AdbStatusSnapshot(
    val state: AdbConnectionState = AdbConnectionState.DISCONNECTED,
    val host: String = "127.0.0.1",
    val activePort: Int? = null,
    val discoveredPairingPort: Int? = null,
    val discoveredConnectPort: Int? = null,
    val uidLabel: String? = null,
    val hasWriteSecureSettings: Boolean = false,
    val hasReadLogs: Boolean = false,
    val isPaired: Boolean = false,
    val statusMessage: String = "Not connected",
)
