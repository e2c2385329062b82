/*
 * Runs a foreground service that publishes this device's presence to a realtime database and keeps
 * a signaling socket open for remote screen-share requests. Firebase auth and ID-token changes,
 * the stored server URL, device id and name, accessibility state and socket state all feed into
 * syncConnections. That method uses the recorded last uid, device id, server URL and token to
 * decide whether to restart presence, reconnect the socket, or leave both alone. Incoming session
 * events are checked against the state of the shared HostSessionCoordinator: a busy host rejects
 * them, and a free one posts a full-screen consent prompt. Screen-lock broadcasts and refresh
 * intents push the lock state and a permission snapshot into presence.
 */
package com.zenvolix.host.service

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.zenvolix.host.R
import com.zenvolix.host.ZenvolixApplication
import com.zenvolix.host.accessibility.RemoteControlAccessibilityService
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.DeviceDetails
import com.zenvolix.host.data.FirebaseConfigHelper
import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.RtdbRemoteSyncListener
import com.zenvolix.host.session.HostSessionCoordinator
import com.zenvolix.host.session.HostSessionState
import com.zenvolix.host.signaling.IncomingSessionEvent
import com.zenvolix.host.signaling.SessionEndEvent
import com.zenvolix.host.signaling.SignalingListener
import com.zenvolix.host.signaling.SocketConnectionState
import com.zenvolix.host.signaling.WebRtcAnswerEvent
import com.zenvolix.host.signaling.WebRtcIceCandidateEvent
import com.zenvolix.host.ui.MainActivity
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Serves as the listener for both the socket signaling client and the presence manager's remote
 * sync. onCreate registers it with both, and onDestroy clears it, so the shared coordinator
 * objects stop calling into a destroyed service.
 */
class RemotePresenceService : Service(), SignalingListener, RtdbRemoteSyncListener {
    /**
     * SupervisorJob keeps one failing observer from cancelling the others. Main.immediate puts
     * every coroutine launched here on the main thread, including every write to the lastConnected
     * fields.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var preferences: AppPreferences
    /**
     * The Firebase listeners are kept so that onDestroy can remove the same instances from
     * FirebaseAuth.
     */
    private var authStateListener: FirebaseAuth.AuthStateListener? = null
    private var idTokenListener: FirebaseAuth.IdTokenListener? = null
    /**
     * Set once the receiver is registered, so onDestroy unregisters only a receiver that was
     * actually registered, and only once.
     */
    private var receiverRegistered: Boolean = false

    /**
     * These fields record what syncConnections last connected with, and each sync compares against
     * them to decide whether to reconnect. Null means nothing has connected yet or the user signed
     * out. A sync that finds no user resets all four.
     */
    private var lastConnectedUid: String? = null
    private var lastConnectedDeviceId: String? = null
    private var lastConnectedServerUrl: String? = null
    /**
     * Holds the ID token last handed to the socket. onTokenRefreshed compares against it, so a
     * null value blocks token-driven reconnects until the first socket connect.
     */
    private var lastTokenStr: String? = null

    /**
     * Holds the time of the last auth-error retry, in epoch milliseconds. It starts at 0, so the
     * first auth error always passes the 15-second check.
     */
    private var lastAuthRetryAtMs: Long = 0L

    /**
     * The receiver does not infer the state from the broadcast action; it re-reads the keyguard.
     * For example, SCREEN_ON while the lock screen is still showing reports locked, and only
     * USER_PRESENT after unlocking reports unlocked.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_USER_PRESENT,
                Intent.ACTION_SCREEN_OFF,
                Intent.ACTION_SCREEN_ON -> {
                    val keyguardManager = getSystemService(KeyguardManager::class.java)
                    // A missing KeyguardManager makes the comparison false, so the device is
                    // reported as unlocked.
                    val isLocked = keyguardManager?.isKeyguardLocked == true
                    HostSessionCoordinator.rtdbPresenceManager.updateLockState(isLocked)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        preferences = AppPreferences(this)

        // A service started through startForegroundService must call startForeground promptly or
        // the system stops it. The service therefore promotes itself first, before any Firebase or
        // socket work.
        startForegroundCompat(buildNotification("Starting host presence..."))

        // Listeners are attached before the observers start, so events from the first sync already
        // reach this service.
        HostSessionCoordinator.socketSignalingClient.setListener(this)
        HostSessionCoordinator.rtdbPresenceManager.setRemoteSyncListener(this)

        registerScreenLockReceiver()
        observeConnectionInputs()
        observeAccessibilityChanges()
        observeSocketUpdates()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        when (intent?.action) {
            // Stopping closes the socket, takes presence offline and removes the notification.
            // START_NOT_STICKY keeps the system from recreating the service it has just stopped.
            ACTION_STOP -> {
                HostSessionCoordinator.socketSignalingClient.disconnect()
                HostSessionCoordinator.rtdbPresenceManager.goOfflineAndStop()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }

            // A refresh re-reads the permissions and the lock state. It then forces presence and
            // socket to reconnect while still using the cached ID token.
            ACTION_REFRESH -> {
                serviceScope.launch {
                    val permissions = PermissionMonitor.snapshot(this@RemotePresenceService)
                    HostSessionCoordinator.rtdbPresenceManager.updatePermissions(permissions)
                    val keyguardManager = getSystemService(KeyguardManager::class.java)
                    val isLocked = keyguardManager?.isKeyguardLocked == true
                    HostSessionCoordinator.rtdbPresenceManager.updateLockState(isLocked)
                    syncConnections(
                        forceReconnect = true,
                        forceTokenRefresh = false
                    )
                }
            }
        }

        // With START_STICKY, the system may recreate the service with a null intent. That intent
        // matches neither action, so after a restart the sync is driven only by the observers
        // started in onCreate.
        return START_STICKY
    }

    override fun onDestroy() {
        // Listeners are detached before teardown, so disconnect callbacks fired below do not
        // re-enter this service. The Firebase listeners are removed only when Firebase can be
        // initialized, which is the same condition under which they were added. The scope is
        // cancelled last, after the disconnects.
        HostSessionCoordinator.socketSignalingClient.setListener(null)
        HostSessionCoordinator.rtdbPresenceManager.setRemoteSyncListener(null)
        if (receiverRegistered) {
            runCatching { unregisterReceiver(screenReceiver) }
            receiverRegistered = false
        }
        if (FirebaseConfigHelper.ensureInitialized(this)) {
            val auth = FirebaseAuth.getInstance()
            authStateListener?.let(auth::removeAuthStateListener)
            idTokenListener?.let(auth::removeIdTokenListener)
        }
        HostSessionCoordinator.socketSignalingClient.disconnect()
        HostSessionCoordinator.rtdbPresenceManager.goOfflineAndStop()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * The service can only be started; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A remote rename is only persisted to preferences here.
     */
    override fun onRemoteDeviceRenamed(newName: String) {
        serviceScope.launch {
            preferences.setDeviceName(newName)
        }
    }

    override fun onRemoteDeviceMigrated(
        newDeviceId: String,
        newDeviceName: String?
    ) {
        // An id that normalizes to blank is ignored, so neither the stored id nor the connections
        // change.
        val normalizedNewId = AppPreferences.normalizeDeviceId(newDeviceId)
        if (normalizedNewId.isBlank()) return

        serviceScope.launch {
            val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
            val oldDeviceId = lastConnectedDeviceId
            // The old presence node is removed only when a user is signed in, a previous id was
            // recorded, and that id differs from the new one. A migration to the same id therefore
            // keeps the node.
            if (uid.isNotBlank() && !oldDeviceId.isNullOrBlank() && oldDeviceId != normalizedNewId) {
                HostSessionCoordinator.rtdbPresenceManager.removeOldDeviceNode(uid, oldDeviceId)
            }

            preferences.setDeviceId(normalizedNewId)
            if (!newDeviceName.isNullOrBlank()) {
                preferences.setDeviceName(newDeviceName)
            }
            // Presence and socket are restarted under the new id. The forced reconnect covers the
            // case where the id-change observer's own check would not fire.
            syncConnections(forceReconnect = true, forceTokenRefresh = false)
        }
    }

    /**
     * The device was removed remotely, so the session ends without notifying the peer. Presence
     * goes offline and the service stops itself.
     */
    override fun onRemoteDeviceRemoved() {
        HostSessionCoordinator.requestStopActiveSession(notifyPeer = false)
        HostSessionCoordinator.socketSignalingClient.disconnect()
        HostSessionCoordinator.rtdbPresenceManager.goOfflineAndStop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun observeConnectionInputs() {
        // Auth observation is skipped when Firebase cannot be initialized; syncConnections then
        // sees the missing configuration and stays offline. FirebaseAuth calls an
        // AuthStateListener on registration as well, which triggers the first sync.
        if (FirebaseConfigHelper.ensureInitialized(this)) {
            val auth = FirebaseAuth.getInstance()
            authStateListener = FirebaseAuth.AuthStateListener {
                serviceScope.launch { onAuthStateChanged() }
            }.also(auth::addAuthStateListener)

            // The token listener also fires on sign-in changes. With no current user it does
            // nothing, because the auth-state path handles sign-out.
            idTokenListener = FirebaseAuth.IdTokenListener { firebaseAuth ->
                val currentUser = firebaseAuth.currentUser ?: return@IdTokenListener
                // Reconnect only when the signaling token actually changed
                serviceScope.launch { onTokenRefreshed(currentUser) }
            }.also(auth::addIdTokenListener)
        }

        serviceScope.launch {
            // collectLatest cancels a still-running sync for the previous value when a new one
            // arrives.
            preferences.serverBaseUrlFlow.collectLatest { onServerBaseUrlChanged(it) }
        }
        serviceScope.launch {
            preferences.deviceIdFlow.collectLatest { onDeviceIdChanged(it) }
        }
        serviceScope.launch {
            preferences.deviceNameFlow.collectLatest { name -> onDeviceNameChanged(name) }
        }
    }

    private fun observeAccessibilityChanges() {
        serviceScope.launch {
            // Each change in the accessibility service's running state re-reports permissions
            // through onAccessibilityChanged.
            RemoteControlAccessibilityService.isRunning().collectLatest { onAccessibilityChanged(it) }
        }
    }

    private fun observeSocketUpdates() {
        serviceScope.launch {
            // The foreground notification is reposted with the same id, so its text follows the
            // socket state; an auth error also retries with a fresh token (onSocketStateChanged).
            HostSessionCoordinator.socketSignalingClient.state.collectLatest { state ->
                onSocketStateChanged(state)
            }
        }
    }

    /**
     * No reconnect is forced here. syncConnections itself sees a uid change, or a missing user,
     * and acts on it.
     */
    private suspend fun onAuthStateChanged() {
        syncConnections(forceReconnect = false, forceTokenRefresh = false)
    }

    private suspend fun onTokenRefreshed(user: FirebaseUser) {
        // A failed token fetch is treated as an empty token
        val freshToken = runCatching { user.getIdToken(false).await()?.token }.getOrNull() ?: ""
        // Reconnect with the new token only on a real token change. Blank tokens, a missing previous
        // token, an identical token, or a user other than the connected one all skip it.
        if (freshToken.isNotBlank() && lastTokenStr != null && freshToken != lastTokenStr) {
            // A refresh for a user other than the connected one is left to the auth-state path.
            if (lastConnectedUid == user.uid) {
                syncConnections(forceReconnect = true, forceTokenRefresh = false)
            }
        }
    }

    private suspend fun onServerBaseUrlChanged(url: String) {
        // A server URL change resyncs connections without forcing a reconnect.
        syncConnections(forceReconnect = false, forceTokenRefresh = false)
    }

    private suspend fun onDeviceIdChanged(deviceId: String?) {
        // Resync only when a non-blank device id differs from the known connected one.
        if (!deviceId.isNullOrBlank() && lastConnectedDeviceId != null && deviceId != lastConnectedDeviceId) {
            // A null lastConnectedDeviceId, as before the first connect or after sign-out, also
            // skips this. The first connect then comes from the auth or URL path instead.
            syncConnections(forceReconnect = false, forceTokenRefresh = false)
        }
    }

    private fun onDeviceNameChanged(name: String) {
        // The name goes straight to presence without a resync, because a rename changes neither
        // the device id nor the socket.
        HostSessionCoordinator.rtdbPresenceManager.updateDeviceName(name)
    }

    private fun onAccessibilityChanged(enabled: Boolean) {
        // Permissions are pushed only after a sync has recorded a user. The snapshot re-reads
        // every permission rather than using the flag passed in.
        if (lastConnectedUid != null) {
            val perm = PermissionMonitor.snapshot(this)
            HostSessionCoordinator.rtdbPresenceManager.updatePermissions(perm)
        }
    }

    private suspend fun onSocketStateChanged(state: SocketConnectionState) {
        val text = when (state) {
            SocketConnectionState.Registered -> "Literally Anywhere \u00b7 Connected & ready"
            SocketConnectionState.Connected -> "Registering device with signaling server..."
            SocketConnectionState.Connecting -> "Connecting to signaling server..."
            SocketConnectionState.Disconnected -> "Signaling disconnected"
            is SocketConnectionState.Error -> "Signaling error: ${state.message}"
        }
        // Reusing NOTIFICATION_ID replaces the foreground notification's text in place instead of
        // adding a new notification.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
        // An error counts as auth-related by a case-insensitive substring match on its message.
        if (state is SocketConnectionState.Error && (
                state.message.contains("Unauthorized", ignoreCase = true) ||
                    state.message.contains("expired", ignoreCase = true) ||
                    state.message.contains("id-token", ignoreCase = true)
                )
        ) {
            // Auth-related failures trigger a forced reconnect with a refreshed token at most once per
            // 15 seconds
            val now = System.currentTimeMillis()
            // For example, an auth error at 0 s retries, a second one at 10 s is skipped, and one
            // at 16 s retries again. The timestamp is set before the delay, so errors during the
            // delay are throttled too.
            if (now - lastAuthRetryAtMs > 15_000L) {
                lastAuthRetryAtMs = now
                // Because the collector uses collectLatest, a new socket state that arrives during
                // this delay cancels the pending retry.
                delay(1_500L)
                syncConnections(forceReconnect = true, forceTokenRefresh = true)
            }
        }
    }

    /**
     * The order of steps matters. Configuration is checked, then the user; presence is refreshed
     * next, then the server URL is validated, and only then is the socket reconnected. Presence
     * can therefore be online while the socket is down.
     */
    private suspend fun syncConnections(
        forceReconnect: Boolean,
        forceTokenRefresh: Boolean
    ) {
        val httpsStatus = FirebaseConfigHelper.getStatus(this)
        // Without configuration, everything goes offline but the recorded fields are kept. A later
        // sync with a valid configuration and the same user therefore does not restart presence
        // unless something else changed.
        if (!httpsStatus.isConfigured) {
            HostSessionCoordinator.socketSignalingClient.disconnect()
            HostSessionCoordinator.rtdbPresenceManager.goOfflineAndStop()
            return
        }

        val currentUser = FirebaseAuth.getInstance().currentUser
        if (currentUser == null) {
            // Clearing every recorded field makes the next sign-in differ from the recorded state,
            // so it restarts presence and the socket.
            lastConnectedUid = null
            lastConnectedServerUrl = null
            lastConnectedDeviceId = null
            lastTokenStr = null
            HostSessionCoordinator.socketSignalingClient.disconnect()
            HostSessionCoordinator.rtdbPresenceManager.goOfflineAndStop()
            return
        }

        val deviceId = preferences.getOrCreateDeviceId()
        val deviceName = preferences.getDeviceName()
        // An empty token is stored when none was ever fetched.
        val fcmToken = resolveFcmToken().orEmpty()
        val keyguardManager = getSystemService(KeyguardManager::class.java)
        val isLocked = keyguardManager?.isKeyguardLocked == true
        val permissions = PermissionMonitor.snapshot(this)

        // Presence restarts only for a new uid, a new device id, or a forced reconnect. A change
        // to the server URL alone leaves presence running.
        if (lastConnectedUid != currentUser.uid || lastConnectedDeviceId != deviceId || forceReconnect) {
            HostSessionCoordinator.rtdbPresenceManager.start(
                uid = currentUser.uid,
                deviceId = deviceId,
                deviceName = deviceName,
                defaultDeviceId = preferences.defaultDeviceId(),
                defaultDeviceName = AppPreferences.defaultDeviceName(),
                deviceDetails = DeviceDetails.collect(this),
                fcmToken = fcmToken,
                isLocked = isLocked,
                permissions = permissions
            )
        }

        val serverUrl = preferences.getServerBaseUrl()
        if (!AppPreferences.isValidServerUrl(serverUrl)) {
            // Clearing the URL makes a later valid URL count as a change and reconnect the socket.
            lastConnectedServerUrl = null
            // The uid and device id are recorded even without a socket, so the presence check
            // above does not restart presence on every sync.
            lastConnectedUid = currentUser.uid
            lastConnectedDeviceId = deviceId
            HostSessionCoordinator.socketSignalingClient.disconnect()
            return
        }

        // An unchanged socket is still reconnected when it has dropped, so any sync can bring it
        // back. One still connecting has not dropped: replacing it would lose what the server
        // sends it first, such as a request kept while the host was offline.
        val shouldReconnectSocket = forceReconnect ||
            lastConnectedUid != currentUser.uid ||
            lastConnectedDeviceId != deviceId ||
            lastConnectedServerUrl != serverUrl ||
            !HostSessionCoordinator.socketSignalingClient.isConnected() &&
            HostSessionCoordinator.socketSignalingClient.state.value != SocketConnectionState.Connecting

        // && binds tighter than ||, so the Connecting check only limits the "not connected" term.
        // A forced reconnect or a changed uid, device id or URL still reconnects while the socket
        // is connecting.
        if (shouldReconnectSocket) {
            val idToken = runCatching {
                // Passing true forces a new token from the server; false may return the cached
                // one. A failed fetch yields "".
                currentUser.getIdToken(forceTokenRefresh).await().token.orEmpty()
            }.getOrDefault("")
            // With a blank token nothing is recorded and nothing connects. The recorded fields
            // keep their old values, so the next sync is still seen as a change and tries again.
            if (idToken.isNotBlank()) {
                lastConnectedUid = currentUser.uid
                lastConnectedDeviceId = deviceId
                lastConnectedServerUrl = serverUrl
                lastTokenStr = idToken
                HostSessionCoordinator.socketSignalingClient.connect(serverUrl, idToken, deviceId)
            }
        }
    }

    private suspend fun resolveFcmToken(): String? {
        // The live token is preferred, and the cached one is the fallback when the fetch fails or
        // returns blank. The live token is stored only when it differs from the cached one. The
        // result is null only when nothing was cached and the fetch gave nothing.
        val cachedToken = preferences.getFcmToken()
        val liveToken = runCatching {
            FirebaseMessaging.getInstance().token.await().orEmpty()
        }.getOrDefault("")
        if (liveToken.isBlank()) {
            return cachedToken
        }
        if (liveToken != cachedToken) {
            preferences.setFcmToken(liveToken)
        }
        return liveToken
    }

    override fun onSessionIncoming(event: IncomingSessionEvent) {
        val currentState = HostSessionCoordinator.sessionState.value
        // The host is busy while a different session is connecting or streaming, or during a local
        // test stream. A repeated event for the session already in progress is not treated as
        // busy, so it reaches the prompt again.
        val isBusy = when (currentState) {
            is HostSessionState.Connecting -> currentState.sessionId != event.sessionId
            is HostSessionState.Streaming -> currentState.sessionId != event.sessionId
            HostSessionState.LocalTestStreaming -> true
            HostSessionState.Idle,
            is HostSessionState.AwaitingScreenCaptureConsent,
            is HostSessionState.Error -> false
        }

        if (isBusy) {
            // The rejection goes back to the requesting device, and the session state is not
            // changed.
            HostSessionCoordinator.socketSignalingClient.emitSessionRejected(
                sessionId = event.sessionId,
                targetDeviceId = event.requesterDeviceId,
                reason = "Host device is already in an active screen share session"
            )
            return
        }

        // The coordinator records the session before the prompt opens, so the prompt activity
        // finds it.
        HostSessionCoordinator.onSocketIncomingSession(event)
        launchCapturePrompt(event.sessionId, event.requesterDeviceId, event.requesterUid)
    }

    override fun onWebRtcAnswer(event: WebRtcAnswerEvent) {
        // Answers are handed to the coordinator unchanged.
        HostSessionCoordinator.dispatchRemoteAnswer(event)
    }

    override fun onWebRtcIceCandidate(event: WebRtcIceCandidateEvent) {
        // ICE candidates are handed to the coordinator unchanged.
        HostSessionCoordinator.dispatchRemoteIceCandidate(event)
    }

    override fun onSessionEnd(event: SessionEndEvent) {
        HostSessionCoordinator.dispatchRemoteSessionEnd(event.sessionId)
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Cancelling the consent prompt keeps a stale request from being accepted after the
        // session has ended.
        notificationManager?.cancel(WAKE_PROMPT_NOTIFICATION_ID)
    }

    override fun onSignalingError(code: String, message: String, sessionId: String?) {
        // Errors without a session id, or for a session other than the active one, are ignored.
        if (sessionId != null && HostSessionCoordinator.activeSessionId == sessionId) {
            HostSessionCoordinator.markError("$code: $message")
        }
    }

    private fun launchCapturePrompt(sessionId: String, requesterDeviceId: String, requesterUid: String) {
        // When the coordinator refuses the claim, neither the notification nor the activity is
        // shown.
        if (!HostSessionCoordinator.tryClaimPromptLaunch(sessionId)) {
            return
        }

        val promptIntent = ScreenCapturePromptActivity.createRemoteSessionIntent(
            context = this,
            sessionId = sessionId,
            requesterDeviceId = requesterDeviceId,
            requesterUid = requesterUid
        )
        // Using the session id's hash as the request code keeps prompts for different sessions as
        // separate PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras when the code is the
        // same.
        val pendingIntent = PendingIntent.getActivity(
            this,
            sessionId.hashCode(),
            promptIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // High priority, the call category and a full-screen intent let the prompt open over the
        // lock screen or appear as a heads-up notification.
        val notification = NotificationCompat.Builder(this, ZenvolixApplication.CHANNEL_WAKE_PROMPT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Incoming Screen Share Request")
            .setContentText("Tap to grant screen capture consent for this session")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()

        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.notify(WAKE_PROMPT_NOTIFICATION_ID, notification)

        // With overlay permission, the activity is also started directly. A refused background
        // start is swallowed, and the notification remains as the fallback.
        if (Settings.canDrawOverlays(this)) {
            runCatching { startActivity(promptIntent) }
        }
    }

    private fun registerScreenLockReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_USER_PRESENT)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // Screen on, off and user-present are system broadcasts, so they still reach a receiver
        // that is not exported.
        ContextCompat.registerReceiver(this, screenReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiverRegistered = true
    }

    private fun startForegroundCompat(notification: Notification) {
        // The overload that takes a service type exists only from Q onward. Older releases use the
        // plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(statusText: String): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new
            // copy.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 is shared by every status update, so each rebuild updates the same
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Silent and ongoing: frequent socket-state updates neither alert the user nor let the
        // notification be swiped away.
        return NotificationCompat.Builder(this, ZenvolixApplication.CHANNEL_PRESENCE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Zenvolix Host Agent")
            .setContentText(statusText)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    companion object {
        /**
         * The actions are private, so other code reaches them only through start, refresh and
         * stop.
         */
        private const val ACTION_REFRESH = "com.zenvolix.host.action.REFRESH_PRESENCE"
        private const val ACTION_STOP = "com.zenvolix.host.action.STOP_PRESENCE"
        private const val NOTIFICATION_ID = 1001
        /**
         * This id is public and separate from NOTIFICATION_ID, so the consent prompt can be
         * cancelled without touching the status notification.
         */
        const val WAKE_PROMPT_NOTIFICATION_ID = 1003

        fun start(context: Context) {
            val intent = Intent(context, RemotePresenceService::class.java)
            // Starting a service that is already running only delivers a null-action intent, which
            // changes nothing.
            ContextCompat.startForegroundService(context, intent)
        }

        fun refresh(context: Context) {
            val intent = Intent(context, RemotePresenceService::class.java).apply {
                action = ACTION_REFRESH
            }
            // If the service is not running, this creates it first, and onCreate's observers start
            // before the refresh runs.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * stopService, not a start with ACTION_STOP: starting would create a service that is not
         * running only to stop it, and is refused from the background. onDestroy goes offline.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, RemotePresenceService::class.java))
        }
    }
}
