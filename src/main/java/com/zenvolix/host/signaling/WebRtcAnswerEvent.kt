/*
 * Remote session description for one session, read from a webrtc:answer message.
 */
package com.zenvolix.host.signaling

import org.webrtc.SessionDescription

data class WebRtcAnswerEvent(
    val sessionId: String,
    val fromDeviceId: String,
    val sdp: SessionDescription,
)
