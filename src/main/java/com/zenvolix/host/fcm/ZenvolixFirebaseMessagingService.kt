/*
 * Handles Firebase Cloud Messaging for the host: it saves new registration tokens locally and
 * passes them to the presence manager, and it turns "WAKE_AND_SHARE" data messages into a
 * screen-capture approval prompt. A wake message goes ahead only if it names a non-empty sessionId
 * and requesterUid, Firebase is initialized, the signed-in user matches requesterUid, and no
 * session is connecting or streaming. It then notifies HostSessionCoordinator, starts
 * RemotePresenceService, and shows the prompt at most once per claimed sessionId.
 */
package com.zenvolix.host.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.zenvolix.host.R
import com.zenvolix.host.ZenvolixApplication
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.FirebaseConfigHelper
import com.zenvolix.host.service.RemotePresenceService
import com.zenvolix.host.session.HostSessionCoordinator
import com.zenvolix.host.session.HostSessionState
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ZenvolixFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed launched job from cancelling the scope's other jobs; the IO
     * dispatcher suits the storage and network writes run here.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val preferences = AppPreferences(applicationContext)
        // The token is saved locally before it is passed to the presence manager, and both steps
        // run off the callback thread.
        serviceScope.launch {
            preferences.setFcmToken(token)
            HostSessionCoordinator.rtdbPresenceManager.updateFcmToken(token)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        if (data["type"] != "WAKE_AND_SHARE") return

        val sessionId = data["sessionId"]?.trim().orEmpty()
        val requesterUid = data["requesterUid"]?.trim().orEmpty()
        if (sessionId.isEmpty() || requesterUid.isEmpty()) return
        // FirebaseAuth.getInstance is only reached once initialization succeeds; otherwise the
        // message is dropped.
        if (!FirebaseConfigHelper.ensureInitialized(applicationContext)) return

        val currentUser = FirebaseAuth.getInstance().currentUser ?: return
        if (currentUser.uid != requesterUid) {
            // Ignore wake requests sent for a different signed-in Firebase user.
            return
        }

        // Only Connecting, Streaming and LocalTestStreaming block a wake; every other state
        // continues.
        val state = HostSessionCoordinator.sessionState.value
        if (state is HostSessionState.Connecting ||
            state is HostSessionState.Streaming ||
            state is HostSessionState.LocalTestStreaming
        ) return

        // Start the presence service, then show the prompt unless a launch for
        // this sessionId has already been claimed.
        HostSessionCoordinator.onFcmWake(sessionId, requesterUid)
        RemotePresenceService.start(applicationContext)

        // The claim comes after onFcmWake and the service start, so a repeated message for the
        // same sessionId still refreshes presence but shows no second prompt.
        if (!HostSessionCoordinator.tryClaimPromptLaunch(sessionId)) {
            return
        }

        val promptIntent = ScreenCapturePromptActivity.createRemoteSessionIntent(
            applicationContext,
            sessionId,
            HostSessionCoordinator.pendingSession?.requesterDeviceId.orEmpty(),
            requesterUid,
        )
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_IMMUTABLE
        // Using sessionId.hashCode() as the request code gives each session its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes the extras when the same session arrives again.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            sessionId.hashCode(),
            promptIntent,
            piFlags,
        )

        val notification = NotificationCompat.Builder(applicationContext, ZenvolixApplication.CHANNEL_WAKE_PROMPT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Remote Screen Share Requested")
            .setContentText("Tap to approve screen capture for your Zenvolix dashboard")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true)
            .build()

        val nm = getSystemService(NotificationManager::class.java)
        // A fixed notification ID makes a newer wake prompt replace the earlier one instead of
        // stacking.
        nm?.notify(RemotePresenceService.WAKE_PROMPT_NOTIFICATION_ID, notification)

        // With overlay permission the prompt is also launched directly; runCatching absorbs a
        // refused launch, and the notification is left as the fallback.
        if (Settings.canDrawOverlays(applicationContext)) {
            runCatching { startActivity(promptIntent) }
        }
    }

    override fun onDestroy() {
        serviceScope.cancel()
        super.onDestroy()
    }
}
