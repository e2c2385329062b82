/*
 * Keeps a foreground pairing notification up and mDNS discovery running for as long as the service
 * lives. start() brings it up, and onCreate posts the notification before any intent is handled.
 * The notification's reply action sends ACTION_PAIR_REPLY back here, where a coroutine pairs with
 * the typed code and rewrites the same notification with the outcome. stop() delivers ACTION_STOP,
 * and onDestroy stops discovery and cancels any pairing still in progress.
 */
package com.zenvolix.host.core.adb

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zenvolix.host.R
import com.zenvolix.host.ZenvolixApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Android rotates the pairing port whenever Wireless Debugging's pairing dialog closes, so the
 * code is typed into this notification's reply field while Settings stays open; the reply pairs
 * through [AdbEngine.pairAndConnect] with the discovered pairing port.
 */
class AdbPairingService : Service() {

    /**
     * The Main dispatcher means that stopForeground and stopSelf, called after pairing, run on the
     * main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // A service begun with startForegroundService must call startForeground soon after, so it
        // happens here rather than once per intent.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification("Enter the Wireless Debugging pairing code"),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        // Discovery runs for the service's whole life, so a pairing port is known when the code
        // arrives; a second call returns at once while listeners are still registered.
        AdbEngine.getInstance(this).startDiscovery()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }

            ACTION_PAIR_REPLY -> {
                // A reply without results gives an empty code, which is still passed to
                // pairAndConnect.
                val code = RemoteInput.getResultsFromIntent(intent)?.getCharSequence(KEY_PAIRING_CODE)?.toString().orEmpty()
                notify("Pairing...")
                serviceScope.launch {
                    val result = AdbEngine.getInstance(this@AdbPairingService).pairAndConnect(code)
                    // A refused code keeps the reply field up for another try; success ends the service.
                    if (result.isSuccess) {
                        notify("ADB Connected")
                        // DETACH keeps the "ADB Connected" notification showing after the service
                        // ends.
                        stopForeground(STOP_FOREGROUND_DETACH)
                        stopSelf()
                    } else {
                        notify(result.exceptionOrNull()?.message ?: "Pairing failed")
                    }
                }
            }
        }
        // This is also reached by the intent from start(), which has no action; a pairing
        // coroutine keeps running after this returns.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        AdbEngine.getInstance(this).stopDiscovery()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Reusing NOTIFICATION_ID makes each status replace the foreground notification instead of
     * adding a second one.
     */
    private fun notify(text: String) {
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        val replyIntent = Intent(this, AdbPairingService::class.java).setAction(ACTION_PAIR_REPLY)
        // RemoteInput writes the typed code into the intent, so it must stay mutable.
        val replyPending = PendingIntent.getService(this, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        val codeInput = RemoteInput.Builder(KEY_PAIRING_CODE).setLabel("Pairing code").build()
        val reply = NotificationCompat.Action.Builder(R.drawable.ic_notification, "Enter code", replyPending)
            .addRemoteInput(codeInput)
            .build()
        // setOnlyAlertOnce keeps each status update from sounding again.
        return NotificationCompat.Builder(this, ZenvolixApplication.CHANNEL_ADB_BRIDGE)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Wireless Debugging pairing")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(reply)
            .build()
    }

    companion object {
        private const val ACTION_PAIR_REPLY = "com.zenvolix.host.action.ADB_PAIR_REPLY"
        private const val ACTION_STOP = "com.zenvolix.host.action.STOP_ADB_PAIRING"
        private const val KEY_PAIRING_CODE = "adb_pairing_code"
        private const val NOTIFICATION_ID = 1201

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AdbPairingService::class.java))
        }

        fun stop(context: Context) {
            // It is sent as an intent rather than through stopService, so onStartCommand removes
            // the notification before stopping.
            context.startService(Intent(context, AdbPairingService::class.java).setAction(ACTION_STOP))
        }
    }
}
