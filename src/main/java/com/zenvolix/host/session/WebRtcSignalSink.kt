/*
 * Receives remote signaling for a WebRTC session: its end, the remote answer, and ICE candidates.
 */
package com.zenvolix.host.session

import com.zenvolix.host.signaling.WebRtcAnswerEvent
import com.zenvolix.host.signaling.WebRtcIceCandidateEvent

interface WebRtcSignalSink {
    fun onRemoteSessionEnd(sessionId: String)
    fun onRemoteAnswer(event: WebRtcAnswerEvent)
    fun onRemoteIceCandidate(event: WebRtcIceCandidateEvent)
}
