/*
 * Shows a themed prompt card and, on first creation or when a new session arrives, opens the
 * system screen-capture consent dialog. The dialog result either starts a local test or a remote
 * share through ScreenShareService, or records a rejection with HostSessionCoordinator. Intent
 * extras are parsed into Compose state before the card renders, and the wake-prompt notification
 * is cancelled on create, on each new intent and when the user decides. Both paths that finish the
 * activity first clear the coordinator's prompt-launch record.
 */
package com.zenvolix.host.ui

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvolix.host.data.AccentPreset
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.ThemeMode
import com.zenvolix.host.service.RemotePresenceService
import com.zenvolix.host.service.ScreenShareService
import com.zenvolix.host.session.HostSessionCoordinator
import com.zenvolix.host.ui.theme.ZenvolixTheme

class ScreenCapturePromptActivity : ComponentActivity() {

    /**
     * Held in Compose state so the card recomposes when onNewIntent parses a different session.
     */
    private var sessionId by mutableStateOf("")
    private var requesterDeviceId by mutableStateOf("")
    private var isLocalTest by mutableStateOf(false)
    /**
     * A plain field that is not saved, so it starts as null on recreation; the savedInstanceState
     * check in onCreate keeps that from reopening the dialog.
     */
    private var lastPromptedKey: String? = null

    /**
     * Registered during construction because the Activity Result API requires registration before
     * the activity reaches STARTED.
     */
    private val screenCaptureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            cancelWakeNotification()
            // A blank id, as in a local test, is passed as null.
            HostSessionCoordinator.clearPromptLaunch(sessionId.takeIf { it.isNotBlank() })
            val projectionData = result.data
            if (result.resultCode == Activity.RESULT_OK && projectionData != null) {
                if (isLocalTest) {
                    ScreenShareService.startLocalTest(
                        this,
                        result.resultCode,
                        projectionData
                    )
                } else {
                    // Falls back to the coordinator's pending session only when its id matches,
                    // otherwise an empty requester is used.
                    val requester = requesterDeviceId.ifBlank {
                        HostSessionCoordinator.pendingSession
                            ?.takeIf { it.sessionId == sessionId }
                            ?.requesterDeviceId
                            .orEmpty()
                    }
                    ScreenShareService.startRemoteSession(
                        this,
                        result.resultCode,
                        projectionData,
                        sessionId,
                        requester
                    )
                }
            } else if (!isLocalTest && sessionId.isNotBlank()) {
                HostSessionCoordinator.markRejected(
                    sessionId,
                    requesterDeviceId.ifBlank {
                        // Unlike the success path this fallback can stay null, so markRejected may
                        // receive no requester.
                        HostSessionCoordinator.pendingSession
                            ?.takeIf { it.sessionId == sessionId }
                            ?.requesterDeviceId
                    },
                    "User declined screen share"
                )
            }
            // Every outcome closes the prompt.
            finish()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        parseExtras(intent)
        cancelWakeNotification()

        val preferences = AppPreferences(applicationContext)
        setContent {
            val themeMode = preferences.themeModeFlow.collectAsState(initial = ThemeMode.SYSTEM).value
            val accentPreset = preferences.accentPresetFlow.collectAsState(initial = AccentPreset.EMERALD).value

            ZenvolixTheme(themeMode, accentPreset) {
                ScreenCapturePromptCard(
                    isLocalTest,
                    sessionId,
                    requesterDeviceId,
                    { launchSystemScreenCaptureDialog() },
                    {
                        // The decline button mirrors the launcher's reject path but does not
                        // consult the pending session for a missing requester.
                        cancelWakeNotification()
                        HostSessionCoordinator.clearPromptLaunch(sessionId.takeIf { it.isNotBlank() })
                        if (!isLocalTest && sessionId.isNotBlank()) {
                            HostSessionCoordinator.markRejected(
                                sessionId,
                                requesterDeviceId.ifBlank { null },
                                "User declined screen share"
                            )
                        }
                        finish()
                    }
                )
            }
        }

        // After recreation, for example rotation, the dialog is not launched again; its result is
        // still delivered through the registered launcher.
        if (savedInstanceState == null) {
            launchSystemScreenCaptureDialogIfNew()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent consistent with the extras just parsed.
        setIntent(intent)
        parseExtras(intent)
        cancelWakeNotification()
        // Session "abc" followed by another "abc" shows nothing new, while a following "def" opens
        // the dialog again.
        launchSystemScreenCaptureDialogIfNew()
    }

    private fun parseExtras(intent: Intent?) {
        isLocalTest = intent?.getBooleanExtra(EXTRA_LOCAL_TEST, false) == true
        sessionId = intent?.getStringExtra(EXTRA_SESSION_ID).orEmpty()
        requesterDeviceId = intent?.getStringExtra(EXTRA_REQUESTER_DEVICE_ID).orEmpty()
    }

    private fun launchSystemScreenCaptureDialogIfNew() {
        val key = if (isLocalTest) {
            "local_test"
        } else {
            // Blank remote ids share the key "remote_unknown", so only the first of them prompts.
            sessionId.ifBlank { "remote_unknown" }
        }
        if (lastPromptedKey == key) return
        lastPromptedKey = key
        launchSystemScreenCaptureDialog()
    }

    private fun launchSystemScreenCaptureDialog() {
        // If the service is unavailable the dialog is skipped and the card stays up with its
        // buttons.
        val mgr = getSystemService(MediaProjectionManager::class.java) ?: return
        screenCaptureLauncher.launch(mgr.createScreenCaptureIntent())
    }

    private fun cancelWakeNotification() {
        getSystemService(NotificationManager::class.java)?.cancel(RemotePresenceService.WAKE_PROMPT_NOTIFICATION_ID)
    }

    companion object {
        private const val EXTRA_SESSION_ID = "extra_session_id"
        private const val EXTRA_REQUESTER_DEVICE_ID = "extra_requester_device_id"
        private const val EXTRA_REQUESTER_UID = "extra_requester_uid"
        private const val EXTRA_LOCAL_TEST = "extra_local_test"

        fun createRemoteSessionIntent(
            context: Context,
            sessionId: String,
            requesterDeviceId: String,
            requesterUid: String
        ): Intent = Intent(context, ScreenCapturePromptActivity::class.java).apply {
            // NEW_TASK allows starting from a non-activity context, and SINGLE_TOP routes a repeat
            // request into onNewIntent when this activity is already on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(EXTRA_SESSION_ID, sessionId)
            putExtra(EXTRA_REQUESTER_DEVICE_ID, requesterDeviceId)
            putExtra(EXTRA_REQUESTER_UID, requesterUid)
            putExtra(EXTRA_LOCAL_TEST, false)
        }

        /**
         * Carries no session extras, so parsing yields an empty session id and the prompt key
         * "local_test".
         */
        fun createLocalTestIntent(context: Context): Intent =
            Intent(context, ScreenCapturePromptActivity::class.java).apply {
                putExtra(EXTRA_LOCAL_TEST, true)
            }
    }
}
