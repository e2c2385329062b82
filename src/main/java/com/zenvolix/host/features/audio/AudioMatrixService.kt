package com.zenvolix.host.features.audio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.media.AudioManager
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zenvolix.host.R
import com.zenvolix.host.ZenvolixApplication
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the chosen routes locked while the app is away. Android drops a communication device as
 * soon as another app changes the audio mode or a headset comes and goes, so the locks only hold
 * while something re-applies them; this foreground service owns the repository that does, and
 * the view model reads that same repository through [activeRepository] while it runs.
 */
class AudioMatrixService : Service() {

    private var repository: AudioMatrixRepository? = null

    private val routeEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val repo = repository ?: return
            when (intent.action) {
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> repo.onNoisyEvent()
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED ->
                    repo.onBluetoothScoEvent(intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR))
                // The plug broadcast's "state" extra is 1 when plugged, 0 when unplugged.
                AudioManager.ACTION_HEADSET_PLUG -> repo.onHeadsetPlugEvent(intent.getIntExtra("state", 0) == 1)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // startForegroundService gives the service a few seconds to call startForeground.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, buildNotification("Starting audio routing..."),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
        // restoreFromPrefs keeps the locks the user chose (the preview repository clears them when
        // no service runs), also after the system restarts a killed service.
        val repo = AudioMatrixRepository(this, restoreFromPrefs = true)
        repo.onRoutingStateChanged = { notifyRoutingState() }
        repository = repo
        activeRepository = repo
        repo.startEnforcement()
        val filter = IntentFilter().apply {
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
            addAction(AudioManager.ACTION_HEADSET_PLUG)
        }
        ContextCompat.registerReceiver(this, routeEventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        _isServiceRunning.value = true
        notifyRoutingState()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        runCatching { unregisterReceiver(routeEventReceiver) }
        repository?.let { repo ->
            repo.onRoutingStateChanged = null
            repo.stopEnforcement()
            repo.destroy()
        }
        repository = null
        activeRepository = null
        _isServiceRunning.value = false
        super.onDestroy()
    }

    private fun notifyRoutingState() {
        val repo = repository ?: return
        // A lock whose device is away shows its saved name, e.g. "Output: Pixel Buds (waiting)".
        fun side(label: String, locked: AudioDevice?, pending: String?) = when {
            locked != null -> "$label: ${locked.name}"
            pending != null -> "$label: $pending (waiting)"
            else -> "$label: system default"
        }
        val text = side("Output", repo.lockedOutput.value, repo.pendingOutputName.value) + " \u00B7 " +
            side("Input", repo.lockedInput.value, repo.pendingInputName.value)
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val contentIntent = launch?.let {
            PendingIntent.getActivity(this, NOTIFICATION_ID, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
        return NotificationCompat.Builder(this, ZenvolixApplication.CHANNEL_AUDIO_MATRIX)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Audio Matrix")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(contentIntent)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 3301

        @Volatile
        var activeRepository: AudioMatrixRepository? = null
            private set

        private val _isServiceRunning = MutableStateFlow(false)

        fun isServiceRunning(): StateFlow<Boolean> = _isServiceRunning.asStateFlow()

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, AudioMatrixService::class.java))
        }

        /**
         * stopService rather than a stop action: the view model stops it on reset and disabling
         * the module stops it whether or not it runs, and a start intent would first create it.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, AudioMatrixService::class.java))
        }
    }
}
