/*
 * ICE candidate received from a remote device for one session.
 */
package com.zenvolix.host.signaling

import org.webrtc.IceCandidate

data class WebRtcIceCandidateEvent(
    val sessionId: String,
    val fromDeviceId: String,
    val candidate: IceCandidate,
)
