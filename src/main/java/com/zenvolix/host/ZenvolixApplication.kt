/*
 * Prepares process-wide state when the app starts, before any activity or service runs. onCreate
 * takes four steps in a fixed order: it lifts hidden-API limits on Android 9 and later, puts
 * Conscrypt first among security providers, registers six notification channels and initializes
 * Firebase through FirebaseConfigHelper. The first two steps swallow every Throwable, so a failure
 * there lets startup continue with the platform defaults. The companion constants are the channel
 * IDs that other code must pass when posting notifications.
 */
package com.zenvolix.host

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import com.zenvolix.host.data.FirebaseConfigHelper
import java.security.Security
import org.conscrypt.Conscrypt
import org.lsposed.hiddenapibypass.HiddenApiBypass

class ZenvolixApplication : Application() {

    /**
     * Android keeps user settings per channel ID, so renaming an ID here creates a new channel and
     * leaves the old one in place.
     */
    companion object {
        const val CHANNEL_PRESENCE = "zenvolix_presence"
        const val CHANNEL_SCREEN_SHARE = "zenvolix_screen_share"
        const val CHANNEL_WAKE_PROMPT = "zenvolix_wake_prompt"
        const val CHANNEL_AUDIO_MATRIX = "zenvolix_audio_matrix"
        const val CHANNEL_ADB_BRIDGE = "zenvolix_adb_bridge"
        const val CHANNEL_BATTERY_ALERT = "nexora_battery_alert"
    }

    override fun onCreate() {
        super.onCreate()

        // [1] Bypass Android 9+ Hidden API restrictions using LSPosed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                HiddenApiBypass.addHiddenApiExemptions("")
            } catch (e: Throwable) {
                // Ignore failures
            }
        }

        // [2] Install Conscrypt TLS security provider
        try {
            // The name check keeps a second provider called Conscrypt from being added, and
            // position 1 makes Conscrypt the first provider consulted for the algorithms it
            // supports.
            if (Security.getProvider("Conscrypt") == null) {
                Security.insertProviderAt(Conscrypt.newProvider(), 1)
            }
        } catch (e: Throwable) {
            // Ignore failures
        }

        // [3] Create Foreground Notification Channels
        createNotificationChannels()

        // [4] Initialize Firebase
        FirebaseConfigHelper.ensureInitialized(this)
    }

    private fun createNotificationChannels() {
        // If the manager is unavailable, no channels are created, and onCreate still goes on to
        // initialize Firebase.
        val manager = getSystemService(NotificationManager::class.java) ?: return

        val presenceChannel = NotificationChannel(
            CHANNEL_PRESENCE,
            "Host Agent Presence",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps Socket.io signaling and Firebase RTDB presence active"
            // Badges are turned off so that this ongoing status notification does not mark the
            // launcher icon.
            setShowBadge(false)
        }

        val screenShareChannel = NotificationChannel(
            CHANNEL_SCREEN_SHARE,
            "Active Screen Share",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Shown while your device screen is being shared via WebRTC"
        }

        val wakePromptChannel = NotificationChannel(
            CHANNEL_WAKE_PROMPT,
            "Incoming Remote Session",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Prompts for screen capture consent when a remote session arrives"
        }

        val audioMatrixChannel = NotificationChannel(
            CHANNEL_AUDIO_MATRIX,
            "Audio Routing Engine",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps custom audio output and microphone locks active"
            setShowBadge(false)
        }

        val adbSessionChannel = NotificationChannel(
            CHANNEL_ADB_BRIDGE,
            "Local ADB Shell Bridge",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Maintains local Wireless Debugging ADB connection"
            setShowBadge(false)
        }

        val batteryAlertChannel = NotificationChannel(
            CHANNEL_BATTERY_ALERT,
            "Battery Guard & Charge Alarms",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Alerts when charge target or thermal threshold is reached"
            enableVibration(true)
        }

        // One batch call registers all six channels. For IDs that already exist, Android updates
        // only the name and description, so changes to importance or vibration here do not reach
        // devices where the channel exists.
        manager.createNotificationChannels(
            listOf(
                presenceChannel,
                screenShareChannel,
                wakePromptChannel,
                audioMatrixChannel,
                adbSessionChannel,
                batteryAlertChannel
            )
        )
    }
}
