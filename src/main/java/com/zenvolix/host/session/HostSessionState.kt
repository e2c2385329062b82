/*
 * Defines the closed set of states the coordinator publishes, so observers can branch on them
 * exhaustively with when. Idle and LocalTestStreaming carry no data. The session states carry
 * session and device ids. Connecting adds stage text and progress, Streaming adds peer and
 * data-channel state, and Error carries a message.
 */
package com.zenvolix.host.session

import org.webrtc.PeerConnection

sealed interface HostSessionState {
    data object Idle : HostSessionState

    data class AwaitingScreenCaptureConsent(
        val sessionId: String,
        val requesterDeviceId: String
    ) : HostSessionState

    data class Connecting(
        val sessionId: String,
        val controllerDeviceId: String,
        val stage: String = "Starting WebRTC stream...",
        val progress: Float = 0.15f
    ) : HostSessionState

    data class Streaming(
        val sessionId: String,
        val controllerDeviceId: String,
        val peerState: PeerConnection.PeerConnectionState,
        val dataChannelState: String
    ) : HostSessionState

    data object LocalTestStreaming : HostSessionState

    data class Error(val message: String) : HostSessionState
}
