/*
 * Callbacks for signaling events: incoming and ended sessions, errors, WebRTC answers and ICE
 * candidates.
 */
package com.zenvolix.host.signaling

interface SignalingListener {
    fun onSessionIncoming(event: IncomingSessionEvent)
    fun onSessionEnd(event: SessionEndEvent)
    /**
     * The session id may be null, so handlers must check it.
     */
    fun onSignalingError(code: String, message: String, sessionId: String?)
    fun onWebRtcAnswer(event: WebRtcAnswerEvent)
    fun onWebRtcIceCandidate(event: WebRtcIceCandidateEvent)
}
