/*
 * Holds the host's remote-session lifecycle for the whole process and publishes it through
 * StateFlows for observers. An incoming request from a push wake or a socket event is recorded as
 * the pending request. A socket request that arrives while the state is Idle or Error also takes
 * the session ids and moves the state to AwaitingScreenCaptureConsent. Callers then advance the
 * state with markConnecting and markStreaming. Remote answer, ICE and end events go to whichever
 * WebRtcSignalSink is registered. activeSessionId and controllerDeviceId are shared by every path
 * and decide whom a rejection or fallback stop notifies.
 */
package com.zenvolix.host.session

import com.zenvolix.host.data.RtdbPresenceManager
import com.zenvolix.host.signaling.IncomingSessionEvent
import com.zenvolix.host.signaling.SocketSignalingClient
import com.zenvolix.host.signaling.WebRtcAnswerEvent
import com.zenvolix.host.signaling.WebRtcIceCandidateEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

object HostSessionCoordinator {
    val socketSignalingClient = SocketSignalingClient()
    val rtdbPresenceManager = RtdbPresenceManager()

    private val _sessionState = MutableStateFlow<HostSessionState>(HostSessionState.Idle)
    val sessionState: StateFlow<HostSessionState> = _sessionState.asStateFlow()

    private val _pendingSessionFlow = MutableStateFlow<PendingSessionRequest?>(null)
    val pendingSessionFlow: StateFlow<PendingSessionRequest?> = _pendingSessionFlow.asStateFlow()

    private val _localPreviewTrack = MutableStateFlow<VideoTrack?>(null)
    val localPreviewTrack: StateFlow<VideoTrack?> = _localPreviewTrack.asStateFlow()

    private val _localPreviewEglContext = MutableStateFlow<EglBase.Context?>(null)
    val localPreviewEglContext: StateFlow<EglBase.Context?> = _localPreviewEglContext.asStateFlow()

    /**
     * Session id whose consent prompt has been claimed. The two prompt methods read and write it
     * under the object's lock, but clearSessionToIdle resets it without that lock.
     */
    @Volatile
    private var promptedSessionId: String? = null

    @Volatile
    var activeSessionId: String? = null
        private set

    @Volatile
    var controllerDeviceId: String? = null
        private set

    @Volatile
    private var signalSink: WebRtcSignalSink? = null

    @Volatile
    private var stopHandler: ((Boolean) -> Unit)? = null

    fun registerStopHandler(handler: ((Boolean) -> Unit)?) {
        stopHandler = handler
    }

    val pendingSession: PendingSessionRequest? get() = _pendingSessionFlow.value

    fun registerSignalSink(sink: WebRtcSignalSink?) {
        signalSink = sink
    }

    // Returns true only once per session id, so the consent prompt is launched a single time.
    @Synchronized
    fun tryClaimPromptLaunch(sessionId: String): Boolean {
        // A blank id is never claimed, so it cannot occupy the single claim slot.
        if (sessionId.isBlank()) return false
        if (promptedSessionId == sessionId) return false
        promptedSessionId = sessionId
        return true
    }

    @Synchronized
    fun clearPromptLaunch(sessionId: String? = null) {
        // With no argument the claim is always dropped. With an id, only a matching claim is
        // dropped, so ending session B leaves a claim held for A in place.
        if (sessionId == null || promptedSessionId == sessionId) {
            promptedSessionId = null
        }
    }

    /**
     * A push wake records the request but never changes the state or the ids. A repeat for the
     * same session keeps the existing entry, which may already carry the requester device id from
     * a socket event. The device id is null here because the wake supplies only the uid.
     */
    fun onFcmWake(sessionId: String, requesterUid: String) {
        val existing = _pendingSessionFlow.value
        if (existing != null && existing.sessionId == sessionId) return
        _pendingSessionFlow.value = PendingSessionRequest(
            sessionId = sessionId,
            requesterDeviceId = null,
            requesterUid = requesterUid
        )
    }

    fun onSocketIncomingSession(event: IncomingSessionEvent) {
        // Unlike a push wake, this always replaces the pending entry, even when it belongs to a
        // different session.
        _pendingSessionFlow.value = PendingSessionRequest(
            sessionId = event.sessionId,
            requesterDeviceId = event.requesterDeviceId,
            requesterUid = event.requesterUid
        )
        // The ids are only taken with the state: a Connecting, Streaming or local-test session
        // keeps its own, so a later stop still reaches its controller.
        val state = _sessionState.value
        if (state is HostSessionState.Idle || state is HostSessionState.Error) {
            activeSessionId = event.sessionId
            controllerDeviceId = event.requesterDeviceId
            _sessionState.value = HostSessionState.AwaitingScreenCaptureConsent(
                sessionId = event.sessionId,
                requesterDeviceId = event.requesterDeviceId
            )
        }
    }

    /**
     * The event is forwarded only while a sink is registered; with none it is dropped.
     */
    fun dispatchRemoteAnswer(event: WebRtcAnswerEvent) {
        signalSink?.onRemoteAnswer(event)
    }

    fun dispatchRemoteIceCandidate(event: WebRtcIceCandidateEvent) {
        signalSink?.onRemoteIceCandidate(event)
    }

    fun dispatchRemoteSessionEnd(sessionId: String) {
        // The sink hears the end in every state. The local cleanup below affects only a pending
        // request, claim or consent state for this same id.
        signalSink?.onRemoteSessionEnd(sessionId)
        if (_pendingSessionFlow.value?.sessionId == sessionId) {
            _pendingSessionFlow.value = null
        }
        clearPromptLaunch(sessionId)
        // With consent still pending no service holds the session, so nothing else would leave
        // AwaitingScreenCaptureConsent.
        val state = _sessionState.value
        if (state is HostSessionState.AwaitingScreenCaptureConsent && state.sessionId == sessionId) {
            if (activeSessionId == sessionId) {
                activeSessionId = null
                controllerDeviceId = null
            }
            _sessionState.value = HostSessionState.Idle
        }
    }

    fun markConnecting(
        sessionId: String,
        controllerId: String,
        stage: String = "Starting WebRTC stream...",
        progress: Float = 0.2f
    ) {
        // The ids are overwritten unconditionally, so a call for another session takes them over.
        // Progress is clamped, so 1.4 becomes 1.0 and -0.1 becomes 0.
        activeSessionId = sessionId
        controllerDeviceId = controllerId
        _sessionState.value = HostSessionState.Connecting(
            sessionId = sessionId,
            controllerDeviceId = controllerId,
            stage = stage,
            progress = progress.coerceIn(0f, 1f)
        )
    }

    fun markStreaming(
        sessionId: String,
        controllerId: String,
        peerState: PeerConnection.PeerConnectionState,
        dataChannelState: String
    ) {
        activeSessionId = sessionId
        controllerDeviceId = controllerId
        _sessionState.value = HostSessionState.Streaming(
            sessionId = sessionId,
            controllerDeviceId = controllerId,
            peerState = peerState,
            dataChannelState = dataChannelState
        )
    }

    /**
     * The ids and the pending request are left untouched. Only the preview flows and the state
     * change.
     */
    fun markLocalTestStreaming(eglContext: EglBase.Context?, track: VideoTrack?) {
        _localPreviewEglContext.value = eglContext
        _localPreviewTrack.value = track
        _sessionState.value = HostSessionState.LocalTestStreaming
    }

    fun markRejected(sessionId: String, targetDeviceId: String?, reason: String) {
        // An explicit target wins. Otherwise the requester device of the matching pending request
        // is used: with a null target and pending session s1 from device d1, the rejection goes to
        // d1. If neither yields a device, nothing is emitted, but the local cleanup still runs.
        val hostTarget = targetDeviceId
            ?: _pendingSessionFlow.value?.takeIf { it.sessionId == sessionId }?.requesterDeviceId
        if (!hostTarget.isNullOrBlank()) {
            socketSignalingClient.emitSessionRejected(sessionId, hostTarget, reason)
        }
        if (_pendingSessionFlow.value?.sessionId == sessionId) {
            _pendingSessionFlow.value = null
        }
        if (activeSessionId == sessionId) {
            activeSessionId = null
            controllerDeviceId = null
        }
        clearPromptLaunch(sessionId)
        // Declining another request leaves a session that still holds the ids, or a local test,
        // in its state.
        if (activeSessionId == null && _sessionState.value != HostSessionState.LocalTestStreaming) {
            _sessionState.value = HostSessionState.Idle
        }
    }

    fun markError(message: String) {
        // An error drops the preview but keeps the ids and the pending request. A later fallback
        // stop can therefore still notify the controller.
        _localPreviewTrack.value = null
        _localPreviewEglContext.value = null
        _sessionState.value = HostSessionState.Error(message)
    }

    /**
     * Resets every field except the registered sink and stop handler.
     */
    fun clearSessionToIdle() {
        _pendingSessionFlow.value = null
        activeSessionId = null
        controllerDeviceId = null
        promptedSessionId = null
        _localPreviewTrack.value = null
        _localPreviewEglContext.value = null
        _sessionState.value = HostSessionState.Idle
    }

    fun requestStopActiveSession(notifyPeer: Boolean = true) {
        // The handler is copied to a local so a concurrent unregister cannot null it between the
        // check and the call.
        val handler = stopHandler
        if (handler != null) {
            handler(notifyPeer)
            return
        }

        val sessionId = activeSessionId
        val controllerId = controllerDeviceId
        // The peer is notified only when both ids are present. The state is reset either way.
        if (notifyPeer && !sessionId.isNullOrBlank() && !controllerId.isNullOrBlank()) {
            socketSignalingClient.emitSessionEnd(sessionId, controllerId)
        }
        clearSessionToIdle()
    }
}
