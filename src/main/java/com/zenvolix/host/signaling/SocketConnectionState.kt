/*
 * Closed set of socket states; only Error carries data, a message string.
 */
package com.zenvolix.host.signaling

sealed interface SocketConnectionState {
    data object Connecting : SocketConnectionState
    data object Connected : SocketConnectionState
    data object Disconnected : SocketConnectionState
    data object Registered : SocketConnectionState
    data class Error(val message: String) : SocketConnectionState
}
