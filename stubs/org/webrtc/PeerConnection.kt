// Stand-in for WebRTC's PeerConnection (the org.webrtc Java API of stream-webrtc-android, whose
// native library can't load on the JVM), with only the members the app calls. It does the plain
// work in process: the offer's SDP is built from the added tracks and data channels, the remote
// description is kept, host ICE candidates from this machine's interfaces (each on a bound UDP
// port) are handed to the observer, and signaling, ICE and connection states are reported. It
// carries no media: the connection counts as up once both descriptions are set and the first
// remote candidate arrives. Observer callbacks run on one signaling thread per connection, as in
// the real library.
package org.webrtc

import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()
    }
}

class IceCandidate(
    @JvmField val sdpMid: String?,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String
) {
    override fun toString(): String = "$sdpMid:$sdpMLineIndex:$sdp"
}

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints

class MediaStream(@JvmField val id: String)

class RtpSender internal constructor(private val track: VideoTrack, val streamIds: List<String>) {
    fun track(): VideoTrack = track
}

class DataChannel internal constructor(private val label: String) {
    class Init

    class Buffer(@JvmField val data: java.nio.ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    @Volatile private var state = State.CONNECTING
    @Volatile private var observer: Observer? = null

    fun label(): String = label
    fun state(): State = state

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun unregisterObserver() {
        observer = null
    }

    fun close() = moveTo(State.CLOSED)

    fun dispose() {
        observer = null
        state = State.CLOSED
    }

    internal fun moveTo(next: State) {
        if (state == next || state == State.CLOSED) return
        state = next
        observer?.onStateChange()
    }
}

class PeerConnection internal constructor(
    private val configuration: RTCConfiguration,
    private val observer: Observer
) {
    enum class SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class IceServer private constructor(
        @JvmField val urls: List<String>,
        @JvmField val username: String,
        @JvmField val password: String
    ) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""

            fun setUsername(value: String) = apply { username = value }
            fun setPassword(value: String) = apply { password = value }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>)

    interface Observer {
        fun onSignalingChange(newState: SignalingState)
        fun onIceConnectionChange(newState: IceConnectionState)
        fun onConnectionChange(newState: PeerConnectionState) {}
        fun onIceConnectionReceivingChange(receiving: Boolean)
        fun onIceGatheringChange(newState: IceGatheringState)
        fun onIceCandidate(candidate: IceCandidate)
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>)
        fun onAddStream(stream: MediaStream)
        fun onRemoveStream(stream: MediaStream)
        fun onDataChannel(dataChannel: DataChannel)
        fun onRenegotiationNeeded()
    }

    private val random = SecureRandom()
    @Volatile private var thread: Thread? = null
    private val signalingThread = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "webrtc-signaling").apply { isDaemon = true }.also { thread = it }
    }
    private val senders = mutableListOf<RtpSender>()
    private val dataChannels = mutableListOf<DataChannel>()
    private val sockets = mutableListOf<DatagramSocket>()
    private val iceUfrag = token(4)
    private val icePwd = token(22)

    // Stands for the DTLS certificate's fingerprint: a digest of this connection's own random key.
    private val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(ByteArray(32).also(random::nextBytes))
        .joinToString(":") { "%02X".format(it) }

    @Volatile private var signalingState = SignalingState.STABLE
    @Volatile private var connectionState = PeerConnectionState.NEW
    @Volatile private var gatheringState = IceGatheringState.NEW
    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile var remoteDescription: SessionDescription? = null
        private set

    fun signalingState(): SignalingState = signalingState
    fun connectionState(): PeerConnectionState = connectionState

    /**
     * Adding a track or data channel never calls onRenegotiationNeeded in this stub, whereas
     * WebRTC signals it after such changes.
     */
    fun addTrack(track: VideoTrack, streamIds: List<String>): RtpSender =
        RtpSender(track, streamIds).also { synchronized(senders) { senders += it } }

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label).also { synchronized(dataChannels) { dataChannels += it } }

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) = post {
        if (senders.isEmpty() && dataChannels.isEmpty()) {
            sdpObserver.onCreateFailure("Nothing to offer: no tracks or data channels added")
        } else {
            sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, buildOffer()))
        }
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        // Only a local offer set in the stable state is accepted here; WebRTC also takes a local
        // answer or pranswer after a remote offer, so this stub can only play the offering side.
        if (sdp.type != SessionDescription.Type.OFFER || signalingState != SignalingState.STABLE) {
            sdpObserver.onSetFailure("Called in wrong state: $signalingState")
            return@post
        }
        localDescription = sdp
        moveSignaling(SignalingState.HAVE_LOCAL_OFFER)
        sdpObserver.onSetSuccess()
        gatherHostCandidates()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) = post {
        val answers = sdp.type == SessionDescription.Type.ANSWER || sdp.type == SessionDescription.Type.PRANSWER
        if (!answers || signalingState != SignalingState.HAVE_LOCAL_OFFER) {
            sdpObserver.onSetFailure("Called in wrong state: $signalingState")
            return@post
        }
        // Beyond an ice-ufrag line nothing in the answer is checked or used; WebRTC parses the
        // whole description and rejects one whose media sections don't match the offer.
        if (!sdp.description.contains("a=ice-ufrag:")) {
            sdpObserver.onSetFailure("Failed to parse SessionDescription: no ice-ufrag")
            return@post
        }
        remoteDescription = sdp
        // A pranswer also returns the state to stable in this stub, unlike WebRTC, which moves to
        // HAVE_REMOTE_PRANSWER until the final answer.
        moveSignaling(SignalingState.STABLE)
        sdpObserver.onSetSuccess()
    }

    // Queued behind any pending description, as the real operations chain does; a candidate that
    // finds no remote description when its turn comes is dropped.
    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (signalingState == SignalingState.CLOSED) return false
        post {
            if (remoteDescription == null || candidate.sdp.isBlank()) return@post
            if (connectionState == PeerConnectionState.NEW) connect()
        }
        return true
    }

    fun close() = onSignalingThread {
        if (signalingState == SignalingState.CLOSED) return@onSignalingThread
        moveSignaling(SignalingState.CLOSED)
        sockets.forEach { it.close() }
        sockets.clear()
        dataChannels.forEach { it.moveTo(DataChannel.State.CLOSED) }
        observer.onIceConnectionChange(IceConnectionState.CLOSED)
        connectionState = PeerConnectionState.CLOSED
        observer.onConnectionChange(PeerConnectionState.CLOSED)
    }

    fun dispose() {
        close()
        signalingThread.shutdown()
    }

    private fun connect() {
        // No connectivity checks run: checking, connected and the open data channels are reported
        // back to back in one call, where WebRTC waits on STUN checks and the DTLS and SCTP
        // handshakes.
        observer.onIceConnectionChange(IceConnectionState.CHECKING)
        connectionState = PeerConnectionState.CONNECTING
        observer.onConnectionChange(PeerConnectionState.CONNECTING)
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        connectionState = PeerConnectionState.CONNECTED
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
        dataChannels.forEach { it.moveTo(DataChannel.State.OPEN) }
    }

    // One host candidate per IPv4 address of an interface that is up, on a UDP port bound for it.
    // With BUNDLE all media share the first m-line's transport, so every candidate is on mid 0.
    private fun gatherHostCandidates() {
        gatheringState = IceGatheringState.GATHERING
        observer.onIceGatheringChange(IceGatheringState.GATHERING)
        // The configured ICE servers are never contacted and only IPv4 addresses are taken, so
        // unlike WebRTC no server-reflexive, relay or IPv6 candidates appear.
        val addresses = NetworkInterface.getNetworkInterfaces().toList()
            .filter { runCatching { it.isUp }.getOrDefault(false) }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
        addresses.forEachIndexed { index, address ->
            val socket = runCatching { DatagramSocket(0, address) }.getOrNull() ?: return@forEachIndexed
            sockets += socket
            val priority = (126 shl 24) or ((65535 - index) shl 8) or 255
            val line = "candidate:${index + 1} 1 udp $priority ${address.hostAddress} ${socket.localPort} " +
                "typ host generation 0 ufrag $iceUfrag"
            observer.onIceCandidate(IceCandidate("0", 0, line))
        }
        gatheringState = IceGatheringState.COMPLETE
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    private fun buildOffer(): String {
        val media = senders.size + if (dataChannels.isEmpty()) 0 else 1
        val streamIds = senders.flatMap { it.streamIds }.distinct()
        val lines = mutableListOf(
            "v=0",
            "o=- ${random.nextLong() and Long.MAX_VALUE} 2 IN IP4 127.0.0.1",
            "s=-",
            "t=0 0",
            "a=group:BUNDLE " + (0 until media).joinToString(" "),
            "a=msid-semantic: WMS " + streamIds.joinToString(" ")
        )
        fun transport(mid: Int) = listOf(
            "c=IN IP4 0.0.0.0",
            "a=ice-ufrag:$iceUfrag",
            "a=ice-pwd:$icePwd",
            "a=ice-options:trickle",
            "a=fingerprint:sha-256 $fingerprint",
            "a=setup:actpass",
            "a=mid:$mid"
        )
        senders.forEachIndexed { mid, sender ->
            val ssrc = random.nextInt() and Int.MAX_VALUE
            lines += "m=video 9 UDP/TLS/RTP/SAVPF 96"
            lines += transport(mid)
            lines += "a=sendonly"
            lines += sender.streamIds.map { "a=msid:$it ${sender.track().id()}" }
            lines += listOf("a=rtcp-mux", "a=rtpmap:96 VP8/90000", "a=ssrc:$ssrc cname:$iceUfrag")
        }
        if (dataChannels.isNotEmpty()) {
            lines += "m=application 9 UDP/DTLS/SCTP webrtc-datachannel"
            lines += transport(senders.size)
            lines += "a=sctp-port:5000"
        }
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    private fun moveSignaling(next: SignalingState) {
        if (signalingState == next) return
        signalingState = next
        observer.onSignalingChange(next)
    }

    private fun token(length: Int): String {
        val alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/"
        return (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
    }

    private fun post(block: () -> Unit) {
        if (!signalingThread.isShutdown) signalingThread.execute(block)
    }

    // close() is synchronous, as in the real library, and may be called from an observer callback.
    private fun onSignalingThread(block: () -> Unit) {
        if (Thread.currentThread() === thread || signalingThread.isShutdown) {
            block()
        } else {
            signalingThread.submit(block).get()
        }
    }
}
