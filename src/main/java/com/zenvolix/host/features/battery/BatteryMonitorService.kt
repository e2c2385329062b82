package com.zenvolix.host.features.battery

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zenvolix.host.R
import com.zenvolix.host.ZenvolixApplication
import com.zenvolix.host.ui.MainActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Background guard for the charge alarm and the thermal alert. The repository's polling loop
 * feeds ChargingSessionManager, which raises both alerts, but the loop only runs while someone
 * holds a startMonitoring subscription; the view models drop theirs when the screen goes away.
 * This service holds one more subscription for as long as it runs, so the alerts keep firing
 * with the app closed.
 */
class BatteryMonitorService : Service() {

    private var holdsSubscription = false

    override fun onCreate() {
        super.onCreate()
        // startForegroundService gives the service a few seconds to call startForeground.
        startForegroundCompat(buildNotification())
        // The session manager registers the plug and screen receivers when first created, so it
        // is made here rather than waiting for the loop's first tick.
        ChargingSessionManager.getInstance(this)
        BatteryRepository.getInstance(this).startMonitoring()
        holdsSubscription = true
        _isRunning.value = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A restart after the system killed the service arrives with a null intent and lands
        // here; onCreate has already resumed monitoring.
        return START_STICKY
    }

    override fun onDestroy() {
        // Exactly one stopMonitoring per startMonitoring, so the loop keeps running while a view
        // model still holds its own subscription.
        if (holdsSubscription) {
            BatteryRepository.getInstance(this).stopMonitoring()
            holdsSubscription = false
        }
        _isRunning.value = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startForegroundCompat(notification: Notification) {
        // From Q, the type passed here must match the one the manifest declares (dataSync).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun buildNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The alert channel is the only battery channel; the ongoing notice is posted silently so
        // only the alarms themselves make a sound.
        return NotificationCompat.Builder(this, ZenvolixApplication.CHANNEL_BATTERY_ALERT)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Battery Guard")
            .setContentText("Watching the charge alarm and battery temperature")
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    companion object {
        // Beside the alert ids 4421 (charge alarm) and 4422 (thermal alert).
        private const val NOTIFICATION_ID = 4420

        private val _isRunning = MutableStateFlow(false)
        val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

        fun start(context: Context) {
            val intent = Intent(context, BatteryMonitorService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * stopService rather than a stop action: disabling the module calls this whether or not
         * the service runs, and a start intent would first create it.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, BatteryMonitorService::class.java))
        }
    }
}
