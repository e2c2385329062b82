/*
 * Keeps one Socket.IO connection from this host to a signaling server, publishes its progress as a
 * StateFlow and passes parsed server events to a single listener. connect checks the URL and
 * token, tears down any earlier socket, then attaches every handler to the new socket before
 * storing it and starting the connection. The disconnect, connect-error and registered handlers
 * compare against the stored socket, so late events from a replaced socket change nothing. The
 * emit methods send through whichever socket is current and do nothing when there is none.
 */
package com.zenvolix.host.signaling

import com.zenvolix.host.data.AppPreferences
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

class SocketSignalingClient {
    /**
     * Starts Disconnected; connect sets Connecting, the socket moves it to Connected and then
     * Registered once the server acknowledges, and failed validation, connect errors or signaling
     * errors set Error.
     */
    private val _state = MutableStateFlow<SocketConnectionState>(SocketConnectionState.Disconnected)
    val state: StateFlow<SocketConnectionState> = _state.asStateFlow()

    /**
     * Replaced only inside the synchronized connect and disconnect; volatile so socket event
     * threads and emit callers read the latest value.
     */
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var listener: SignalingListener? = null

    @Volatile
    private var activeServerUrl: String = ""

    /**
     * Read by the connect handler on every connect, including automatic reconnects, so the device
     * registers again each time.
     */
    @Volatile
    private var activeDeviceId: String = ""

    fun setListener(signalingListener: SignalingListener?) {
        listener = signalingListener
    }

    @Synchronized
    fun connect(serverBaseUrl: String, firebaseIdToken: String, deviceId: String) {
        // On a bad URL or a blank token, any existing socket is still torn down and the state
        // becomes Error.
        val normalizedUrl = AppPreferences.normalizeServerUrl(serverBaseUrl)
        if (!AppPreferences.isValidServerUrl(normalizedUrl)) {
            disconnectInternal(SocketConnectionState.Error("Server URL is not configured"))
            return
        }
        if (firebaseIdToken.isBlank()) {
            disconnectInternal(SocketConnectionState.Error("Missing Firebase ID token"))
            return
        }
        // Clears the previous socket before a new one is built, so at most one socket is ever
        // stored here.
        disconnectInternal(SocketConnectionState.Connecting)
        activeServerUrl = normalizedUrl
        activeDeviceId = deviceId

        // The token travels in the handshake auth payload; the transport is WebSocket only, and
        // reconnection never gives up, starting at a 1 s delay and capping at 5 s.
        val options = IO.Options().apply {
            auth = mapOf("token" to firebaseIdToken)
            transports = arrayOf("websocket")
            reconnection = true
            reconnectionAttempts = Int.MAX_VALUE
            reconnectionDelay = 1_000
            reconnectionDelayMax = 5_000
        }

        // If IO.socket throws, the state becomes Error and socket stays null, because
        // disconnectInternal already cleared it.
        val newSocket = try {
            IO.socket(normalizedUrl, options)
        } catch (t: Throwable) {
            _state.value = SocketConnectionState.Error(t.message ?: "Invalid server URL")
            return
        }
        
        // Sets Connected and sends device:register with the host role; Registered follows only
        // when the server answers with device:registered.
        newSocket.on(Socket.EVENT_CONNECT) {
            _state.value = SocketConnectionState.Connected
            newSocket.emit("device:register", JSONObject().apply {
                put("deviceId", activeDeviceId)
                put("role", "host")
            })
        }

        newSocket.on(Socket.EVENT_DISCONNECT) {
            // The identity check keeps a socket that has already been replaced from resetting the
            // state of the current one.
            if (socket === newSocket) {
                _state.value = SocketConnectionState.Disconnected
            }
        }

        newSocket.on(Socket.EVENT_CONNECT_ERROR) { args ->
            if (socket !== newSocket) {
                return@on
            }
            // The error argument may be a JSONObject, such as {"message":"unauthorized"} giving
            // "unauthorized", or a Throwable, whose message or else its class name is used.
            val message = when (val first = args.firstOrNull()) {
                is JSONObject -> first.optString("message", first.toString())
                is Throwable -> first.message ?: first.javaClass.simpleName
                null -> "Socket connection error"
                else -> first.toString()
            }
            _state.value = SocketConnectionState.Error(message)
        }

        newSocket.on("device:registered") {
            if (socket === newSocket) {
                _state.value = SocketConnectionState.Registered
            }
        }

        newSocket.on("session:incoming") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val sessionId = payload.optString("sessionId", "").trim()
            val requesterDeviceId = payload.optString("requesterDeviceId", "").trim()
            val requesterUid = payload.optString("requesterUid", "").trim()
            // An event without a session ID or requester device ID is dropped silently; an empty
            // requesterUid is still passed on.
            if (sessionId.isEmpty() || requesterDeviceId.isEmpty()) {
                return@on
            }
            listener?.onSessionIncoming(
                IncomingSessionEvent(
                    sessionId = sessionId,
                    requesterDeviceId = requesterDeviceId,
                    requesterUid = requesterUid,
                ),
            )
        }

        newSocket.on("webrtc:answer") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val sessionId = payload.optString("sessionId", "").trim()
            val fromDeviceId = payload.optString("fromDeviceId", "").trim()
            val sdpJson = payload.optJSONObject("sdp") ?: return@on
            // Lowercased, so "ANSWER" is accepted; an offer or pranswer type also passes, and any
            // other type drops the message.
            val sdpType = sdpJson.optString("type", "").trim().lowercase()
            val sdpValue = sdpJson.optString("sdp", "")
            if (sessionId.isEmpty() || sdpValue.isEmpty()) {
                return@on
            }
            val sessionType = when (sdpType) {
                "answer" -> SessionDescription.Type.ANSWER
                "offer" -> SessionDescription.Type.OFFER
                "pranswer" -> SessionDescription.Type.PRANSWER
                else -> return@on
            }
            listener?.onWebRtcAnswer(
                WebRtcAnswerEvent(
                    sessionId = sessionId,
                    fromDeviceId = fromDeviceId,
                    sdp = SessionDescription(sessionType, sdpValue),
                ),
            )
        }

        newSocket.on("webrtc:ice-candidate") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val sessionId = payload.optString("sessionId", "").trim()
            val fromDeviceId = payload.optString("fromDeviceId", "").trim()
            val candidateJson = payload.optJSONObject("candidate") ?: return@on
            val candidate = candidateJson.optString("candidate", "")
            // In org.json, isNull is true both for an explicit null and for a missing key, so a
            // missing sdpMid becomes null.
            val sdpMid = if (candidateJson.isNull("sdpMid")) null else candidateJson.optString("sdpMid", "")
            // A missing or null sdpMLineIndex falls back to 0.
            val sdpMLineIndex = if (candidateJson.has("sdpMLineIndex") && !candidateJson.isNull("sdpMLineIndex")) {
                candidateJson.optInt("sdpMLineIndex", 0)
            } else {
                0
            }
            if (sessionId.isEmpty() || candidate.isEmpty()) {
                return@on
            }
            listener?.onWebRtcIceCandidate(
                WebRtcIceCandidateEvent(
                    sessionId = sessionId,
                    fromDeviceId = fromDeviceId,
                    candidate = IceCandidate(sdpMid, sdpMLineIndex, candidate),
                ),
            )
        }

        newSocket.on("session:end") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            val sessionId = payload.optString("sessionId", "").trim()
            val fromDeviceId = payload.optString("fromDeviceId", "").trim()
            if (sessionId.isEmpty()) {
                return@on
            }
            listener?.onSessionEnd(
                SessionEndEvent(
                    sessionId = sessionId,
                    fromDeviceId = fromDeviceId,
                ),
            )
        }

        newSocket.on("signaling:error") { args ->
            val payload = args.firstOrNull() as? JSONObject ?: return@on
            // Defaults are used when fields are absent, and a blank sessionId becomes null; this
            // sets Error without closing the socket.
            val code = payload.optString("code", "SIGNALING_ERROR")
            val message = payload.optString("message", "Unknown signaling error")
            val sessionId = payload.optString("sessionId", "").ifBlank { null }
            _state.value = SocketConnectionState.Error("$code: $message")
            listener?.onSignalingError(code = code, message = message, sessionId = sessionId)
        }

        // Stored before connect() is called, so the identity checks in the handlers already match
        // when the first events arrive.
        socket = newSocket
        newSocket.connect()
    }

    /**
     * Each emit method does nothing when no socket is stored, for example after disconnect or
     * after a failed connect.
     */
    fun emitSessionAccepted(sessionId: String, targetDeviceId: String) {
        socket?.emit("session:accepted", JSONObject().apply {
            put("sessionId", sessionId)
            put("targetDeviceId", targetDeviceId)
        })
    }

    fun emitSessionRejected(sessionId: String, targetDeviceId: String, reason: String) {
        socket?.emit("session:rejected", JSONObject().apply {
            put("sessionId", sessionId)
            put("targetDeviceId", targetDeviceId)
            put("reason", reason)
        })
    }

    fun emitWebRtcOffer(sessionId: String, targetDeviceId: String, sdp: SessionDescription) {
        socket?.emit("webrtc:offer", JSONObject().apply {
            put("sessionId", sessionId)
            put("targetDeviceId", targetDeviceId)
            put("sdp", JSONObject().apply {
                // The type is always written as "offer", whatever type the given description
                // carries.
                put("type", "offer")
                put("sdp", sdp.description)
            })
        })
    }

    fun emitWebRtcIceCandidate(sessionId: String, targetDeviceId: String, candidate: IceCandidate) {
        socket?.emit("webrtc:ice-candidate", JSONObject().apply {
            put("sessionId", sessionId)
            put("targetDeviceId", targetDeviceId)
            put("candidate", JSONObject().apply {
                put("candidate", candidate.sdp)
                // A null sdpMid is sent as a JSON null, which the ice-candidate handler above
                // reads back as null.
                put("sdpMid", candidate.sdpMid ?: JSONObject.NULL)
                put("sdpMLineIndex", candidate.sdpMLineIndex)
            })
        })
    }

    fun emitSessionEnd(sessionId: String, targetDeviceId: String) {
        socket?.emit("session:end", JSONObject().apply {
            put("sessionId", sessionId)
            put("targetDeviceId", targetDeviceId)
        })
    }

    /**
     * Reports only the transport state; a connected socket may not yet be Registered.
     */
    fun isConnected(): Boolean = socket?.connected() == true

    fun currentServerUrl(): String = activeServerUrl

    @Synchronized
    fun disconnect() {
        disconnectInternal(SocketConnectionState.Disconnected)
    }

    /**
     * Only called from the synchronized methods; off() removes the handlers first, so the old
     * socket's disconnect callback cannot fire into this client.
     */
    private fun disconnectInternal(nextState: SocketConnectionState) {
        socket?.off()
        socket?.disconnect()
        socket = null
        _state.value = nextState
    }
}
