package com.zenvolix.host.data

/**
 * Sealed, so when over it is exhaustive; only Synced carries a status.
 */
sealed interface RtdbPresenceState {
    data object Disconnected : RtdbPresenceState
    data object Connecting : RtdbPresenceState
    data class Synced(val status: RtdbDeviceStatus) : RtdbPresenceState
    data class Error(val message: String) : RtdbPresenceState
}
