/*
 * Runs a foreground media-projection service that turns one screen-capture consent result into
 * either a local preview track or a WebRTC offer sent to a remote controller. onStartCommand
 * checks the consent, releases any earlier media and dispatches on the action. startCapture builds
 * the EGL context, factory, capturer, source and track. A remote start then fetches ICE servers,
 * announces acceptance, creates the peer connection and sends the offer, while the controller's
 * answer and candidates arrive through the signal-sink overrides. The nullable media fields plus
 * sessionId and controllerId are the shared state; callbacks compare them to drop results from a
 * session that has since ended, and every teardown path goes through releaseSession or
 * releaseMedia.
 */
package com.zenvolix.host.service

import android.app.Activity
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.projection.MediaProjection
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import com.zenvolix.host.R
import com.zenvolix.host.ZenvolixApplication
import com.zenvolix.host.accessibility.RemoteControlAccessibilityService
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.IceServersClient
import com.zenvolix.host.session.HostSessionCoordinator
import com.zenvolix.host.session.WebRtcSignalSink
import com.zenvolix.host.signaling.WebRtcAnswerEvent
import com.zenvolix.host.signaling.WebRtcIceCandidateEvent
import com.google.firebase.auth.FirebaseAuth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * Streams the screen for one remote session, or for the local test, after the user granted
 * capture in ScreenCapturePromptActivity. It is the WebRtcSignalSink and stop handler the
 * coordinator forwards to while a session runs; everything here runs on the main thread, and the
 * peer connection's callbacks are posted back to it.
 */
class ScreenShareService : Service(), WebRtcSignalSink {
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope; Main.immediate runs a
     * launched block at once when the caller is already on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Set in onCreate, which always runs before onStartCommand.
     */
    private lateinit var preferences: AppPreferences

    /**
     * Created by startCapture and createPeerConnection, and only disposed and nulled together in
     * releaseMedia; null means nothing of that kind is live.
     */
    private var eglBase: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var capturer: ScreenCapturerAndroid? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    /**
     * Callbacks compare this reference with the connection they were created for, so results from
     * a disposed or replaced connection are ignored.
     */
    private var peerConnection: PeerConnection? = null
    private var controlChannel: DataChannel? = null

    /**
     * Both ids stay null for the local test, and every signaling emit returns early when either is
     * null.
     */
    private var sessionId: String? = null
    private var controllerId: String? = null
    /**
     * Set on CONNECTED and cleared in releaseMedia; it gates the data channel's status reports and
     * the answer's progress update.
     */
    private var streaming = false

    // What the session changed in the secure settings, so its end puts back exactly that.
    private var accessibilityEnabledBySession = false
    /**
     * Holds the default input method read at session start; null when the IME toggle is off or
     * after it has been restored.
     */
    private var imeBeforeSession: String? = null

    override fun onCreate() {
        super.onCreate()
        preferences = AppPreferences(this)
        // Android 14 hands out a MediaProjection only to a service already in the foreground with
        // the mediaProjection type, so this comes before the capture starts.
        val notification = buildNotification("Preparing screen share...")
        // The three-argument startForeground with a service type exists from API 29; older
        // releases take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra or a null intent falls back to RESULT_CANCELED, so a system restart
        // takes the stop branch.
        val resultCode = intent?.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED) ?: Activity.RESULT_CANCELED
        // IntentCompat reads the typed parcelable the same way on every API level.
        val data = intent?.let { IntentCompat.getParcelableExtra(it, EXTRA_RESULT_DATA, Intent::class.java) }
        // A restart without the consent result can't capture anything: the grant is single use.
        if (resultCode != Activity.RESULT_OK || data == null) {
            // No peer is notified here; stopSession still clears the coordinator to idle and stops
            // the service.
            stopSession(notifyPeer = false)
            return START_NOT_STICKY
        }
        // A new request replaces whatever this service was streaming before.
        releaseMedia()
        // Any other action starts nothing.
        when (intent.action) {
            ACTION_START_LOCAL_TEST -> startLocalTest(data)
            ACTION_START_REMOTE -> startRemote(
                data,
                intent.getStringExtra(EXTRA_SESSION_ID).orEmpty(),
                intent.getStringExtra(EXTRA_REQUESTER_DEVICE_ID).orEmpty()
            )
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Live media at destroy time means a session was still running, so the peer is told.
        // stopService is false because the service is already going away.
        if (capturer != null || peerConnection != null) stopSession(notifyPeer = true, stopService = false)
        // Cancelling after the stop keeps queued onMain blocks from running against disposed
        // objects.
        serviceScope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startLocalTest(data: Intent) {
        sessionId = null
        controllerId = null
        // The handler lets the coordinator end the test. It is unregistered again before the error
        // is reported if capture fails.
        HostSessionCoordinator.registerStopHandler { notifyPeer -> stopSession(notifyPeer) }
        if (!startCapture(data)) {
            HostSessionCoordinator.registerStopHandler(null)
            HostSessionCoordinator.markError("Screen capture could not start")
            stopService()
            return
        }
        updateNotification("Local screen share test running")
        // Hands the EGL context and the track to the coordinator so the preview can render this
        // capture locally.
        HostSessionCoordinator.markLocalTestStreaming(eglBase?.eglBaseContext, videoTrack)
    }

    private fun startRemote(data: Intent, requestedSessionId: String, requesterDeviceId: String) {
        // The pending session counts only if its id matches the requested one.
        val pending = HostSessionCoordinator.pendingSession?.takeIf { it.sessionId == requestedSessionId }
        // A push-only wake carries no requester device id; the socket's request, recorded in the
        // pending session since, names it.
        val controller = requesterDeviceId.ifBlank { pending?.requesterDeviceId.orEmpty() }
        // The controller may have ended the session while the consent dialog was open.
        val stillRequested = pending != null || HostSessionCoordinator.activeSessionId == requestedSessionId
        // Nothing has been registered yet at this point, so the early return leaves the
        // coordinator's sink and handler untouched.
        if (requestedSessionId.isBlank() || controller.isBlank() || !stillRequested) {
            HostSessionCoordinator.markError("The remote session is no longer waiting for this device")
            stopService()
            return
        }
        sessionId = requestedSessionId
        controllerId = controller
        // Registered before the coroutine suspends, so a remote end or a stop during the ICE fetch
        // already reaches this service.
        HostSessionCoordinator.registerSignalSink(this)
        HostSessionCoordinator.registerStopHandler { notifyPeer -> stopSession(notifyPeer) }
        HostSessionCoordinator.markConnecting(requestedSessionId, controller)

        serviceScope.launch {
            // Applied before capture, so a capture failure restores them through failSession.
            applySessionSettings()
            if (!startCapture(data)) {
                failSession("Screen capture could not start")
                return@launch
            }
            HostSessionCoordinator.markConnecting(requestedSessionId, controller, "Fetching ICE servers...", 0.35f)
            // Without the server's list the offer still carries this device's host candidates,
            // which reach a controller on the same network.
            val idToken = runCatching {
                // runCatching and orEmpty turn a missing user, a failed task or a null token into
                // an empty string.
                FirebaseAuth.getInstance().currentUser?.getIdToken(false)?.await()?.token
            }.getOrNull().orEmpty()
            // A failed fetch yields an empty list; a null username or credential becomes an empty
            // string for the builder.
            val iceServers = IceServersClient().fetchIceServers(preferences.getServerBaseUrl(), idToken)
                .getOrDefault(emptyList())
                .map { entry ->
                    PeerConnection.IceServer.builder(entry.urls)
                        .setUsername(entry.username.orEmpty())
                        .setPassword(entry.credential.orEmpty())
                        .createIceServer()
                }
            // A stop during the suspensions above nulls sessionId, so nothing is announced for a
            // session that has already ended.
            if (sessionId != requestedSessionId) return@launch
            // Acceptance is emitted before the offer is created, so the controller hears it first.
            HostSessionCoordinator.socketSignalingClient.emitSessionAccepted(requestedSessionId, controller)
            createPeerConnection(iceServers)
        }
    }

    private fun startCapture(data: Intent): Boolean {
        // Fields are assigned before the projection check, so a failed start leaves them for
        // releaseMedia, reached through failSession or onDestroy.
        val egl = EglBase.create().also { eglBase = it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(applicationContext).createInitializationOptions()
        )
        val newFactory = PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
        val newCapturer = ScreenCapturerAndroid(data, object : MediaProjection.Callback() {
            // The user stopped the projection from the system UI or another app took it.
            override fun onStop() {
                // The callback may arrive off the main thread. The capturer check skips it when
                // teardown has already disposed the capturer.
                serviceScope.launch { if (capturer != null) stopSession(notifyPeer = true) }
            }
        })
        // isScreencast tells the source that the frames are screen content.
        val source = newFactory.createVideoSource(newCapturer.isScreencast)
        val helper = SurfaceTextureHelper.create("ScreenCaptureThread", egl.eglBaseContext)
        newCapturer.initialize(helper, applicationContext, source.capturerObserver)
        capturer = newCapturer
        textureHelper = helper
        videoSource = source
        // Capture uses the display's pixel size, for example 1080×2400 at CAPTURE_FPS frames per
        // second.
        val metrics = resources.displayMetrics
        // Any exception from startCapture is swallowed; a null mediaProjection afterwards is the
        // failure signal.
        runCatching { newCapturer.startCapture(metrics.widthPixels, metrics.heightPixels, CAPTURE_FPS) }
        if (newCapturer.mediaProjection == null) return false
        videoTrack = newFactory.createVideoTrack(VIDEO_TRACK_ID, source)
        return true
    }

    private fun createPeerConnection(iceServers: List<PeerConnection.IceServer>) {
        // A null factory or a failed create yields null and fails the session.
        val connection = factory?.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), observer)
        val track = videoTrack
        if (connection == null || track == null) {
            failSession("Peer connection could not be created")
            return
        }
        peerConnection = connection
        connection.addTrack(track, listOf(STREAM_ID))
        // Created by the offering side, so the channel is included in the offer. Its messages are
        // ignored here, and state changes are reported only once streaming.
        controlChannel = connection.createDataChannel(CONTROL_CHANNEL, DataChannel.Init()).also {
            it.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) = Unit
                override fun onStateChange() = onMain { if (streaming) markStreaming() }
                override fun onMessage(buffer: DataChannel.Buffer) = Unit
            })
        }
        HostSessionCoordinator.markConnecting(sessionId.orEmpty(), controllerId.orEmpty(), "Creating offer...", 0.5f)
        // The chain runs createOffer, then setLocalDescription, then sendOffer, with each step
        // hopping to main. The identity check drops a result for a connection released in between.
        connection.createOffer(object : SdpResult() {
            override fun onCreateSuccess(sdp: SessionDescription) = onMain {
                if (peerConnection !== connection) return@onMain
                connection.setLocalDescription(object : SdpResult() {
                    override fun onSetSuccess() = onMain { sendOffer(connection, sdp) }
                }, sdp)
            }
        }, MediaConstraints())
    }

    /**
     * Returns silently when the session has ended or the connection has been replaced since the
     * offer was created.
     */
    private fun sendOffer(connection: PeerConnection, sdp: SessionDescription) {
        val session = sessionId ?: return
        val controller = controllerId ?: return
        if (peerConnection !== connection) return
        HostSessionCoordinator.socketSignalingClient.emitWebRtcOffer(session, controller, sdp)
        HostSessionCoordinator.markConnecting(session, controller, "Waiting for the controller's answer...", 0.7f)
    }

    /**
     * WebRTC calls these on its own threads, so each handler that does work posts to main.
     */
    private val observer = object : PeerConnection.Observer {
        // Each local candidate is sent to the controller as soon as it is gathered.
        override fun onIceCandidate(candidate: IceCandidate) = onMain {
            val session = sessionId ?: return@onMain
            val controller = controllerId ?: return@onMain
            HostSessionCoordinator.socketSignalingClient.emitWebRtcIceCandidate(session, controller, candidate)
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = onMain {
            // Only CONNECTED and FAILED act; DISCONNECTED and CLOSED leave the session as it is.
            when (newState) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    streaming = true
                    updateNotification("Sharing your screen with a Zenvolix controller")
                    markStreaming()
                }
                PeerConnection.PeerConnectionState.FAILED -> failSession("WebRTC connection failed")
                else -> Unit
            }
        }

        override fun onSignalingChange(newState: PeerConnection.SignalingState) = Unit
        override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) = Unit
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
        override fun onAddStream(stream: MediaStream) = Unit
        override fun onRemoveStream(stream: MediaStream) = Unit
        override fun onDataChannel(dataChannel: DataChannel) = Unit
        override fun onRenegotiationNeeded() = Unit
    }

    /**
     * Reports the connection state and the control channel's state name, or "NONE" when no channel
     * exists.
     */
    private fun markStreaming() {
        val connection = peerConnection ?: return
        HostSessionCoordinator.markStreaming(
            sessionId.orEmpty(),
            controllerId.orEmpty(),
            connection.connectionState(),
            controlChannel?.state()?.name ?: "NONE"
        )
    }

    /**
     * Answers for any other session id are dropped.
     */
    override fun onRemoteAnswer(event: WebRtcAnswerEvent) = onMain {
        val connection = peerConnection ?: return@onMain
        if (event.sessionId != sessionId) return@onMain
        connection.setRemoteDescription(object : SdpResult() {
            override fun onSetSuccess() = onMain {
                // The 0.85 progress step is shown only while not yet connected, so a late success
                // cannot move a streaming session back to connecting.
                if (!streaming && peerConnection === connection) {
                    HostSessionCoordinator.markConnecting(event.sessionId, controllerId.orEmpty(), "Connecting to the controller...", 0.85f)
                }
            }
        }, event.sdp)
    }

    override fun onRemoteIceCandidate(event: WebRtcIceCandidateEvent) = onMain {
        // Candidates for another session, or arriving with no connection, are dropped.
        if (event.sessionId == sessionId) peerConnection?.addIceCandidate(event.candidate)
    }

    override fun onRemoteSessionEnd(sessionId: String) = onMain {
        // The parameter shadows the property, hence this.sessionId.
        if (sessionId == this.sessionId) stopSession(notifyPeer = false)
    }

    /**
     * Unlike stopSession, this always tells the peer when both ids are known, and it leaves the
     * coordinator in an error state instead of idle.
     */
    private fun failSession(message: String) {
        val session = sessionId
        val controller = controllerId
        if (!session.isNullOrBlank() && !controller.isNullOrBlank()) {
            HostSessionCoordinator.socketSignalingClient.emitSessionEnd(session, controller)
        }
        releaseSession()
        HostSessionCoordinator.markError(message)
        stopService()
    }

    // The stop handler: "Stop Stream", the end of the projection, or the controller's end.
    private fun stopSession(notifyPeer: Boolean, stopService: Boolean = true) {
        val session = sessionId
        val controller = controllerId
        if (notifyPeer && !session.isNullOrBlank() && !controller.isNullOrBlank()) {
            HostSessionCoordinator.socketSignalingClient.emitSessionEnd(session, controller)
        }
        releaseSession()
        HostSessionCoordinator.clearSessionToIdle()
        if (stopService) stopService()
    }

    private fun releaseSession() {
        // Unregistering first keeps signals that arrive during teardown from reaching
        // half-released media.
        HostSessionCoordinator.registerSignalSink(null)
        HostSessionCoordinator.registerStopHandler(null)
        releaseMedia()
        restoreSessionSettings()
        sessionId = null
        controllerId = null
    }

    /**
     * Disposes each object before the ones it was built from: the connection and capturer first,
     * then the track and source, the texture helper, the factory, and the EGL context last. It is
     * also called on a new start, which keeps the handlers and settings.
     */
    private fun releaseMedia() {
        streaming = false
        controlChannel?.unregisterObserver()
        controlChannel = null
        peerConnection?.dispose()
        peerConnection = null
        capturer?.dispose()
        capturer = null
        videoTrack?.dispose()
        videoTrack = null
        videoSource?.dispose()
        videoSource = null
        textureHelper?.dispose()
        textureHelper = null
        factory?.dispose()
        factory = null
        eglBase?.release()
        eglBase = null
    }

    private fun stopService() {
        // STOP_FOREGROUND_REMOVE also removes the notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The Access screen's two session toggles. The accessibility service is enabled only while a
     * session runs, since payment apps such as GPay refuse to open while one is on; the keyboard
     * in use when the session began is put back when it ends, whatever the controller switched
     * to. Both write secure settings, which needs the ADB self-grant of WRITE_SECURE_SETTINGS;
     * without it the settings stay as the user left them.
     */
    private suspend fun applySessionSettings() {
        if (preferences.getAutoToggleAccessibility()) {
            val component = ComponentName(this, RemoteControlAccessibilityService::class.java).flattenToString()
            val enabled = enabledAccessibilityServices()
            // A service the user had already enabled is left alone and stays enabled after the
            // session.
            if (component !in enabled) {
                accessibilityEnabledBySession = runCatching {
                    // Example: an existing "a/.X" becomes "a/.X:" followed by this component.
                    // isSuccess is false when the write throws, for instance without the
                    // secure-settings grant.
                    Settings.Secure.putString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, (enabled + component).joinToString(":"))
                    Settings.Secure.putInt(contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
                }.isSuccess
            }
        }
        if (preferences.getAutoSwitchIme()) {
            // Only the current value is recorded here; restoreSessionSettings writes it back.
            imeBeforeSession = Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        }
    }

    private fun restoreSessionSettings() {
        // Removes only this component, so services enabled during the session by anything else
        // stay enabled.
        if (accessibilityEnabledBySession) {
            accessibilityEnabledBySession = false
            val component = ComponentName(this, RemoteControlAccessibilityService::class.java).flattenToString()
            runCatching {
                Settings.Secure.putString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, (enabledAccessibilityServices() - component).joinToString(":"))
            }
        }
        val ime = imeBeforeSession ?: return
        imeBeforeSession = null
        // Writes back only when the default differs from the recorded one.
        if (Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) != ime) {
            runCatching { Settings.Secure.putString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, ime) }
        }
    }

    /**
     * An unset setting gives an empty list, and blank pieces such as those in "a::b" are dropped.
     */
    private fun enabledAccessibilityServices(): List<String> =
        Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            .orEmpty().split(':').filter { it.isNotBlank() }

    /**
     * With Main.immediate, a call made on the main thread runs the block inline; calls from other
     * threads are posted to main.
     */
    private fun onMain(block: () -> Unit) {
        serviceScope.launch { block() }
    }

    private fun updateNotification(text: String) {
        // Reusing NOTIFICATION_ID replaces the foreground notification's text in place.
        getSystemService(android.app.NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        // The launcher intent opens the app where the stream can be stopped.
        val openApp = packageManager.getLaunchIntentForPackage(packageName)
        // With no launch intent the notification has no tap action. FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        val pendingIntent = openApp?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, ZenvolixApplication.CHANNEL_SCREEN_SHARE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Zenvolix Screen Share")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    // The SDP callbacks a step doesn't use; a failure at any step ends the session.
    private abstract inner class SdpResult : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String) = onMain { failSession("Offer failed: $error") }
        override fun onSetFailure(error: String) = onMain { failSession("Session description failed: $error") }
    }

    companion object {
        private const val ACTION_START_LOCAL_TEST = "com.zenvolix.host.action.START_LOCAL_TEST"
        private const val ACTION_START_REMOTE = "com.zenvolix.host.action.START_REMOTE_SESSION"
        /**
         * These keys are shared by the two builders below and by onStartCommand.
         */
        private const val EXTRA_RESULT_CODE = "extra_result_code"
        private const val EXTRA_RESULT_DATA = "extra_result_data"
        private const val EXTRA_SESSION_ID = "extra_session_id"
        private const val EXTRA_REQUESTER_DEVICE_ID = "extra_requester_device_id"
        private const val NOTIFICATION_ID = 1002
        private const val CAPTURE_FPS = 30
        private const val VIDEO_TRACK_ID = "screen0"
        private const val STREAM_ID = "zenvolix-screen"
        private const val CONTROL_CHANNEL = "control"

        /**
         * Starts the service as a foreground service; its onCreate calls startForeground, as that
         * start requires.
         */
        fun startLocalTest(context: Context, resultCode: Int, data: Intent) {
            val intent = Intent(context, ScreenShareService::class.java).apply {
                action = ACTION_START_LOCAL_TEST
                putExtra(EXTRA_RESULT_CODE, resultCode)
                putExtra(EXTRA_RESULT_DATA, data)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * The ids may be blank; startRemote then falls back to the pending session or fails.
         */
        fun startRemoteSession(
            context: Context,
            resultCode: Int,
            data: Intent,
            sessionId: String,
            requesterDeviceId: String
        ) {
            val intent = Intent(context, ScreenShareService::class.java).apply {
                action = ACTION_START_REMOTE
                putExtra(EXTRA_RESULT_CODE, resultCode)
                putExtra(EXTRA_RESULT_DATA, data)
                putExtra(EXTRA_SESSION_ID, sessionId)
                putExtra(EXTRA_REQUESTER_DEVICE_ID, requesterDeviceId)
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
