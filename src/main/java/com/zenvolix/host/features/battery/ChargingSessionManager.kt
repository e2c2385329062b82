/*
 * Tracks battery charging sessions from plug-in to unplug and turns battery readings into a
 * session record with snapshots, mAh gained, deep-sleep share and wear. It also raises a
 * charge-target alert and a high-temperature alert. One process-wide instance listens for power
 * and screen broadcasts and also gets each battery sample through onBatteryBroadcast. A charging
 * sample with no active session starts a session, later charging samples integrate current over
 * time, and an unplug or a non-charging sample finishes it, while a coroutine logger adds a
 * snapshot every configured interval. Start, integrate, finish and the logger's update all lock on
 * the manager so the per-session counters stay consistent. Finished sessions of at least 30
 * seconds are prepended to a history StateFlow and saved to a JSON file that is read back on
 * creation.
 */
package com.zenvolix.host.features.battery

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.app.NotificationCompat

import com.zenvolix.host.R
import com.zenvolix.host.ZenvolixApplication
import com.zenvolix.host.ui.MainActivity

import java.io.File
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

class ChargingSessionManager private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var INSTANCE: ChargingSessionManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once the instance exists, and
         * the second null check inside the lock stops two racing callers from both building one.
         * Only the application context is kept, so the singleton never holds an Activity alive.
         */
        fun getInstance(context: Context): ChargingSessionManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ChargingSessionManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * SupervisorJob keeps one failed child, such as a file write, from cancelling the logger or
     * other jobs launched here.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val batteryRepo = BatteryRepository.getInstance(context)

    // Active tracking state flows
    private val _activeSession = MutableStateFlow<ChargingSession?>(null)
    val activeSession: StateFlow<ChargingSession?> = _activeSession.asStateFlow()

    private val _pastSessions = MutableStateFlow<List<ChargingSession>>(emptyList())
    val pastSessions: StateFlow<List<ChargingSession>> = _pastSessions.asStateFlow()

    // Coroutine job for periodic snapshot logging
    private var sessionLoggingJob: Job? = null
    
    // Safety Alarm States
    private var alarmFiredForCurrentSession = false
    /**
     * Per-session flags that make each alert fire at most once. startChargingSession clears both,
     * and the temperature flag also clears when the battery cools.
     */
    private var highTempAlertFiredForCurrentSession = false

    /**
     * Charge-counter readings in µAh taken at plug-in and when 100% is first seen;
     * computeSessionMah subtracts them to get mAh.
     */
    private var sessionStartCounterUah: Long = 0
    private var sessionReached100: Boolean = false
    private var sessionTo100CounterUah: Long = 0

    // Current integration (I * Δt) state, with deep-sleep time tracked separately.
    private var sessionIntegratedMas: Double = 0.0  // Total active charging mA-s
    /**
     * Stays fixed once sessionReached100 is set, so it holds only the charge that went in before
     * the battery was full.
     */
    private var sessionTo100Mas: Double = 0.0       // mA-s accumulated until 100%
    private var sessionTotalElapsedMs: Long = 0L
    private var sessionDeepSleepMs: Long = 0L
    /**
     * Last clock readings seen by integrateActiveSessionSample. Each call measures its time step
     * from these, so they must be reset when a session starts.
     */
    private var sessionLastElapsedMs: Long = 0L
    private var sessionLastUptimeMs: Long = 0L

    /**
     * Kept in the app's private files directory; it holds the whole history as one JSON array.
     */
    private val sessionFile = File(context.filesDir, "battery_charging_sessions.json")

    /**
     * History loading runs in the background, so the receivers can be registered and a session
     * started before past sessions show up in pastSessions.
     */
    init {
        loadPastSessions()
        registerPowerReceivers()

        // Check if device is currently plugged in when the manager is created
        val initialState = batteryRepo.readCurrentMetrics()
        batteryRepo.recordTelemetrySample(initialState)
        // Covers a manager created while a charger is already connected, since
        // ACTION_POWER_CONNECTED has already been sent in that case.
        if (initialState.isCharging) {
            startChargingSession(initialState)
        }
    }

    /**
     * Power broadcasts start and finish sessions right away instead of waiting for the next
     * battery sample. Screen broadcasts are only passed on to the repository.
     */
    private fun registerPowerReceivers() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                when (intent?.action) {
                    Intent.ACTION_POWER_CONNECTED -> {
                        val metrics = batteryRepo.readCurrentMetrics()
                        startChargingSession(metrics)
                    }
                    Intent.ACTION_POWER_DISCONNECTED -> {
                        val metrics = batteryRepo.readCurrentMetrics()
                        finishChargingSession(metrics)
                    }
                    Intent.ACTION_SCREEN_ON -> batteryRepo.onScreenStateChanged(true)
                    Intent.ACTION_SCREEN_OFF -> batteryRepo.onScreenStateChanged(false)
                }
            }
        }
        // From Android 13 a runtime receiver must state whether other apps can reach it; these are
        // system broadcasts, so it is registered as not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
    }

    /**
     * Starts a new charging session and its periodic snapshot logger.
     */
    @Synchronized
    private fun startChargingSession(metrics: LiveBatteryState) {
        // Both the power receiver and onBatteryBroadcast can report the same plug-in, so the
        // second call returns here and the session is not reset.
        if (_activeSession.value != null) return // Already active
        
        alarmFiredForCurrentSession = false
        highTempAlertFiredForCurrentSession = false

        // Initialize deep-sleep aware continuous integration tracking
        sessionLastElapsedMs = SystemClock.elapsedRealtime()
        // Both clocks are stored because elapsedRealtime counts deep sleep and uptimeMillis does
        // not; the gap between their deltas later gives the time spent asleep.
        sessionLastUptimeMs = SystemClock.uptimeMillis()
        sessionTotalElapsedMs = 0L
        sessionDeepSleepMs = 0L
        sessionIntegratedMas = 0.0
        sessionTo100Mas = 0.0
        sessionStartCounterUah = metrics.chargeCounterUah
        // When the charger goes in at 100%, the 100% counter baseline equals the start counter.
        // computeSessionMah then takes the live counter as the end point for the to-100 figure.
        sessionReached100 = metrics.batteryPercent >= 100
        sessionTo100CounterUah = if (sessionReached100) metrics.chargeCounterUah else 0L

        // The interval is read once and stored on the session, so a later change to the setting
        // does not affect a session that is already running.
        val userIntervalMin = batteryRepo.loggingIntervalMinutes
        val newSession = ChargingSession(
            sessionId = UUID.randomUUID().toString(),
            startTime = System.currentTimeMillis(),
            startBatteryPercent = metrics.batteryPercent,
            endBatteryPercent = metrics.batteryPercent,
            chargerType = metrics.pluggedSource,
            peakWattage = metrics.wattage,
            averageWattage = metrics.wattage,
            intervalMinutes = userIntervalMin
        )

        // Capture initial data sample
        newSession.snapshots.add(
            ChargingSnapshot(
                minuteMark = 0,
                timestamp = System.currentTimeMillis(),
                wattage = metrics.wattage,
                voltageVolts = metrics.voltageVolts,
                currentMa = metrics.currentMa,
                batteryPercent = metrics.batteryPercent,
                temperatureCelsius = metrics.temperatureCelsius
            )
        )

        // The session is published before the alarm checks, so the first alert can fire while the
        // active session is visible to observers.
        _activeSession.value = newSession

        // If already >= threshold upon plugging in, fire alarm immediately
        checkChargeAlarm(metrics.batteryPercent)
        // If >= high-temperature threshold upon plugging in, fire alert immediately
        checkHighTempAlert(metrics.temperatureCelsius)

        // Launch periodic snapshot logging coroutine
        startPeriodicLogger(userIntervalMin)
    }

    /**
     * Any earlier logger is cancelled first, so only one loop appends snapshots to the active
     * session.
     */
    private fun startPeriodicLogger(intervalMinutes: Int) {
        sessionLoggingJob?.cancel()
        // Zero or negative settings become one minute; for example, 5 becomes 300,000 ms between
        // snapshots.
        val intervalMs = intervalMinutes.coerceAtLeast(1) * 60_000L

        sessionLoggingJob = scope.launch {
            var minuteCounter = 0
            while (isActive) {
                delay(intervalMs)
                // minuteMark adds up the configured minutes rather than measured time. With a
                // 5-minute interval, the marks are 0, 5, 10 and so on.
                minuteCounter += intervalMinutes

                val metrics = batteryRepo.readCurrentMetrics()
                // If a sample shows charging has stopped, the logger finishes the session itself.
                // finishChargingSession cancels this job, and break leaves the loop at once.
                if (!metrics.isCharging) {
                    finishChargingSession(metrics)
                    break
                }

                // Check charge alarm targets
                checkChargeAlarm(metrics.batteryPercent)
                // Check high-temperature safety alerts
                checkHighTempAlert(metrics.temperatureCelsius)

                val snapshot = ChargingSnapshot(
                    minuteMark = minuteCounter,
                    timestamp = System.currentTimeMillis(),
                    wattage = metrics.wattage,
                    voltageVolts = metrics.voltageVolts,
                    currentMa = metrics.currentMa,
                    batteryPercent = metrics.batteryPercent,
                    temperatureCelsius = metrics.temperatureCelsius
                )

                // Takes the same monitor as the @Synchronized methods, so a snapshot is never
                // added while a broadcast is integrating or while the session is being finished.
                synchronized(this@ChargingSessionManager) {
                    // The published session is the one to extend: integrateActiveSessionSample
                    // republishes a copy with fresh mAh on every broadcast, so the object created
                    // at plug-in would carry stale figures.
                    // A logger cancelled while it waited here (the session finished) stops.
                    val session = _activeSession.value?.takeIf { isActive } ?: return@launch
                    session.snapshots.add(snapshot)
                    // Progressively update endBatteryPercent and peakWattage dynamically
                    session.endBatteryPercent = metrics.batteryPercent
                    // Peak only rises: it compares the stored peak with the new reading.
                    session.peakWattage = maxOf(session.peakWattage, metrics.wattage)
                    // The mean of all snapshot wattages is rounded to one decimal, for example
                    // 12.34 becomes 12.3.
                    session.averageWattage = session.snapshots.map { it.wattage }.average().let {
                        (Math.round(it * 10.0) / 10.0)
                    }
                    // A fresh copy with its own snapshot list is published, so collectors do not
                    // share the list this loop keeps adding to.
                    _activeSession.value = session.copy(snapshots = ArrayList(session.snapshots))
                }
            }
        }
    }

    /**
     * Main entry point for each battery sample. It logs telemetry, then starts, extends or
     * finishes the session based on the charging state.
     */
    fun onBatteryBroadcast(metrics: LiveBatteryState) {
        // Record telemetry sample
        batteryRepo.recordTelemetrySample(metrics)

        if (metrics.isCharging) {
            if (_activeSession.value == null) {
                startChargingSession(metrics)
            } else {
                integrateActiveSessionSample(metrics)
            }
            // Fallback trigger in case broadcasted percent >= threshold
            checkChargeAlarm(metrics.batteryPercent)
        } else {
            if (_activeSession.value != null) {
                finishChargingSession(metrics)
            }
        }
        // Reactively detect high temperatures from instant battery broadcasts
        checkHighTempAlert(metrics.temperatureCelsius)
    }

    /**
     * Accumulates charging current over time (mA-s) using SystemClock, tracking deep-sleep time separately.
     * Called on each battery broadcast while charging and once more when the session finishes.
     */
    @Synchronized
    private fun integrateActiveSessionSample(metrics: LiveBatteryState) {
        // No session means nothing to integrate; the clock baselines stay as they are until the
        // next start resets them.
        val session = _activeSession.value ?: return

        val nowElapsed = SystemClock.elapsedRealtime()
        val nowUptime = SystemClock.uptimeMillis()

        // Calculate real elapsed and uptime deltas with safety caps
        val dElapsed = (nowElapsed - sessionLastElapsedMs).coerceIn(0L, 600_000L) // max 10m cap
        // Uptime is capped at the elapsed delta so deep sleep can't go negative. Example: 60,000
        // ms elapsed with 20,000 ms uptime gives 40,000 ms of deep sleep.
        val dUptime = (nowUptime - sessionLastUptimeMs).coerceIn(0L, dElapsed)
        val dDeepSleep = (dElapsed - dUptime).coerceAtLeast(0L)

        // Baselines move forward every call, even when nothing is added, so the next delta covers
        // only new time.
        sessionLastElapsedMs = nowElapsed
        sessionLastUptimeMs = nowUptime

        // Accumulate sample
        if (dElapsed > 0) {
            sessionTotalElapsedMs += dElapsed
            sessionDeepSleepMs += dDeepSleep

            // Only accumulate current if currentMa is valid (between 1mA and 20,000mA)
            val absCurrent = Math.abs(metrics.currentMa)
            // Readings of zero or above 20 A are skipped, so that time counts toward the
            // deep-sleep share but adds no charge.
            if (absCurrent in 1.0..20000.0) {
                // Current times seconds gives mA-s. For example, 1,500 mA over 60 s adds 90,000
                // mA-s, which is 25 mAh.
                val deltaMas = absCurrent * (dElapsed / 1000.0)
                sessionIntegratedMas += deltaMas

                // Charge stops counting toward the to-100 total once full, so top-up charging at
                // 100% only raises the session total.
                if (!sessionReached100) {
                    sessionTo100Mas += deltaMas
                }
            }
        }

        // Check if we just reached 100% for the first time
        if (!sessionReached100 && metrics.batteryPercent >= 100) {
            sessionReached100 = true
            sessionTo100CounterUah = metrics.chargeCounterUah
        }

        // Calculate session mAh metrics
        val (mAhGained, mahTo100) = computeSessionMah(metrics)

        // Calculate deep sleep fraction (0.0 to 1.0)
        val fraction = if (sessionTotalElapsedMs > 0) {
            (sessionDeepSleepMs.toDouble() / sessionTotalElapsedMs.toDouble()).coerceIn(0.0, 1.0)
        } else {
            0.0
        }

        // Update active session & active state flows
        session.endBatteryPercent = maxOf(session.endBatteryPercent, metrics.batteryPercent)
        session.peakWattage = maxOf(session.peakWattage, metrics.wattage)
        session.energyMahGained = mAhGained
        session.to100PercentMah = mahTo100
        // Rounded to three decimals, for example 0.66667 becomes 0.667.
        session.deepSleepFraction = Math.round(fraction * 1000.0) / 1000.0
        session.cycleWear = BatteryWearCalculator.calculateWear(session.startBatteryPercent, session.endBatteryPercent)

        // Every broadcast republishes a copy with the fresh mAh figures; the logger reads this
        // published value when it adds snapshots.
        _activeSession.value = session.copy(snapshots = ArrayList(session.snapshots))
    }

    /**
     * Works out two estimates of charge gained, current integrated over time (f1) and
     * charge-counter difference (f2), then picks one for the session total and one for the to-100
     * total.
     */
    private fun computeSessionMah(metrics: LiveBatteryState): Pair<Int, Int> {
        // f1 = Integrated current (mA-s) -> int mAh
        val f1Total = (sessionIntegratedMas / 3600.0).toInt()
        val f1To100 = (sessionTo100Mas / 3600.0).toInt()

        // f2 = Charge counter difference (in mAh)
        val currentCounter = metrics.chargeCounterUah
        // The counter is used only if it was nonzero at the start and has since gone up; otherwise
        // both f2 values are 0.
        val hasRawCounter = sessionStartCounterUah > 0 && currentCounter > sessionStartCounterUah
        
        // µAh to mAh. Example: a counter that goes from 2,000,000 to 2,600,000 µAh gives 600 mAh.
        val f2Total = if (hasRawCounter) {
            ((currentCounter - sessionStartCounterUah) / 1000L).toInt()
        } else 0

        val f2To100 = if (hasRawCounter) {
            // If 100% was reached after the start, the counter reading taken then ends the to-100
            // span; otherwise the live counter ends it.
            val endCounter = if (sessionReached100 && sessionTo100CounterUah > sessionStartCounterUah) {
                sessionTo100CounterUah
            } else {
                currentCounter
            }
            ((endCounter - sessionStartCounterUah) / 1000L).toInt()
        } else 0

        // Final Session Total:
        // - For non-complex devices, prefer the charge counter when valid (f2 >= 5 mAh) or when no integrated current exists; otherwise use integrated current (f1).
        // - For multi-cell series/dual-cell packs, prefer integrated current (f1).
        val finalTotalMah = if (metrics.isDualCellModeEnabled || metrics.isSeriesPackDetected) {
            if (f1Total > 0) f1Total else f2Total
        } else {
            // Example: f2 of 600 wins over an f1 of 500. An f2 of 3 with an f1 of 40 gives 40, and
            // an f2 of 3 with no f1 stays 3.
            if (f2Total >= 5 || f1Total <= 0) f2Total else f1Total
        }

        // Final To 100:
        // - For non-complex devices, prefer the charge counter delta (f2To100) when valid (>= 5).
        // - For multi-cell series/dual-cell packs, fall back to integrated current (f1To100).
        val finalMahTo100 = if (metrics.isDualCellModeEnabled || metrics.isSeriesPackDetected) {
            if (f1To100 > 0) f1To100 else finalTotalMah
        } else {
            // If neither source gives a to-100 value, the total is used instead.
            if (f2To100 >= 5) f2To100 else if (f1To100 > 0) f1To100 else finalTotalMah
        }

        // To-100 is clamped to 0 through the total. For example, a total of 500 and a to-100 of
        // 520 returns (500, 500).
        return Pair(finalTotalMah.coerceAtLeast(0), finalMahTo100.coerceIn(0, finalTotalMah.coerceAtLeast(0)))
    }

    /**
     * Checks charging progress against user-defined Charge Alarm targets.
     * Fires a high-priority notification plus alarm sound and vibration.
     */
    private fun checkChargeAlarm(batteryPct: Int) {
        val alarmPct = batteryRepo.chargeAlarmPercent
        if (alarmPct in 50..100 && batteryPct >= alarmPct && !alarmFiredForCurrentSession) {
            alarmFiredForCurrentSession = true
            postAlertNotification(
                id = 4421,
                title = "Charge Target Reached (${batteryPct}%)",
                body = "Unplug charger to minimize battery cycle wear."
            )
            triggerAlarmSoundAndVibration()
        }
    }

    /**
     * High-Temperature Alert System:
     * Evaluates the current battery temperature against the user-configured threshold.
     * Fires a notification and triggers physical warning vibrations.
     */
    private fun checkHighTempAlert(tempCelsius: Double) {
        val threshold = batteryRepo.thermalThresholdCelsius
        val alertEnabled = batteryRepo.highTempAlertEnabled

        if (alertEnabled && tempCelsius >= threshold && !highTempAlertFiredForCurrentSession) {
            highTempAlertFiredForCurrentSession = true
            postAlertNotification(
                id = 4422,
                title = "Thermal Guard Alert (${String.format(Locale.US, "%.1f", tempCelsius)}°C)",
                body = "Battery exceeded ${threshold.toInt()}°C threshold. Let the device cool down."
            )
            triggerAlarmSoundAndVibration()
        } else if (tempCelsius < (threshold - 3.0)) {
            // Reset flag once battery drops 3°C below the threshold
            highTempAlertFiredForCurrentSession = false
        }
    }

    /**
     * The notification id is also the PendingIntent request code, so each alert type keeps its own
     * intent. runCatching drops any failure to build or post it.
     */
    private fun postAlertNotification(id: Int, title: String, body: String) {
        runCatching {
            val notificationManager = context.getSystemService(NotificationManager::class.java) ?: return@runCatching
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP sends the tap to an existing MainActivity instead of
                // stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val pendingIntent = PendingIntent.getActivity(
                context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notification = NotificationCompat.Builder(context, ZenvolixApplication.CHANNEL_BATTERY_ALERT)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            notificationManager.notify(id, notification)
        }
    }

    /**
     * Fire-and-forget. Any exception from sound or vibration is caught, so a missing ringtone or
     * vibrator does not affect session tracking.
     */
    private fun triggerAlarmSoundAndVibration() {
        // Sound and vibration run on the main thread
        scope.launch(Dispatchers.Main) {
            try {
                // Play default notification sound, falling back to the alarm sound
                val alarmUri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                val ringtone = RingtoneManager.getRingtone(context, alarmUri)
                ringtone?.play()

                // Trigger one-shot hardware vibration
                val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                    vm?.defaultVibrator
                } else {
                    @Suppress("DEPRECATION")
                    context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
                // One 800 ms vibration at the device's default strength.
                vibrator?.vibrate(VibrationEffect.createOneShot(800, VibrationEffect.DEFAULT_AMPLITUDE))
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    /**
     * Called from the receiver, onBatteryBroadcast or the logger; the null check below makes a
     * second call a no-op.
     */
    @Synchronized
    private fun finishChargingSession(metrics: LiveBatteryState) {
        // The logger is stopped before anything else, so it can't add a snapshot to a session that
        // is closing.
        sessionLoggingJob?.cancel()
        val session = _activeSession.value ?: return

        // Perform one last data accumulation before finishing
        integrateActiveSessionSample(metrics)

        session.endTime = System.currentTimeMillis()
        session.endBatteryPercent = maxOf(session.endBatteryPercent, metrics.batteryPercent)
        if (session.snapshots.isNotEmpty()) {
            session.averageWattage = session.snapshots.map { it.wattage }.average().let { (Math.round(it * 10.0) / 10.0) }
            // The peak seen by broadcasts between snapshots is kept.
            session.peakWattage = maxOf(session.peakWattage, session.snapshots.maxOf { it.wattage })
        }
        session.cycleWear = BatteryWearCalculator.calculateWear(session.startBatteryPercent, session.endBatteryPercent)

        // If little charge was measured, estimate it from the percentage gained
        if (session.energyMahGained <= 10 && session.percentageGain > 0) {
            val cap = batteryRepo.estimatedCapacityMah
            val estimateMah = ((session.percentageGain / 100.0) * cap).toInt()
            session.energyMahGained = estimateMah
            if (session.to100PercentMah <= 0) {
                session.to100PercentMah = estimateMah
            }
        }

        // Register completed session only if it lasted at least 30 seconds
        val sessionDurationMs = System.currentTimeMillis() - session.startTime
        // Shorter sessions are still cleared from the active slot below but are not added to the
        // history.
        if (sessionDurationMs >= 30_000L) { // Ignore plug blips shorter than 30 seconds
            // Newest first, so take(100) in savePastSessions keeps the latest 100 sessions.
            val updatedList = listOf(session) + _pastSessions.value
            _pastSessions.value = updatedList
            savePastSessions(updatedList)
        }

        // Clearing the active slot lets the next charging sample or plug-in start a new session.
        _activeSession.value = null
    }

    // ---------- SESSION FILE PERSISTENCE ----------

    private fun loadPastSessions() {
        // Runs on the IO dispatcher. A missing file leaves the history empty, and any read or
        // parse error also sets it to empty.
        scope.launch(Dispatchers.IO) {
            try {
                if (sessionFile.exists()) {
                    val raw = sessionFile.readText()
                    val arr = JSONArray(raw)
                    val parsedList = mutableListOf<ChargingSession>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        val snapsArr = obj.optJSONArray("snapshots")
                        val parsedSnaps = mutableListOf<ChargingSnapshot>()
                        if (snapsArr != null) {
                            for (j in 0 until snapsArr.length()) {
                                val sObj = snapsArr.getJSONObject(j)
                                parsedSnaps.add(
                                    ChargingSnapshot(
                                        minuteMark = sObj.optInt("minuteMark", 0),
                                        timestamp = sObj.optLong("timestamp", 0L),
                                        wattage = sObj.optDouble("wattage", 0.0),
                                        voltageVolts = sObj.optDouble("voltageVolts", 0.0),
                                        currentMa = sObj.optDouble("currentMa", 0.0),
                                        batteryPercent = sObj.optInt("batteryPercent", 0),
                                        temperatureCelsius = sObj.optDouble("temperatureCelsius", 0.0)
                                    )
                                )
                            }
                        }
                        // Read first so an entry without a to-100 value uses its total instead.
                        val sampleEnergyMahGained = obj.optInt("energyMahGained", 0)
                        parsedList.add(
                            ChargingSession(
                                sessionId = obj.optString("sessionId", UUID.randomUUID().toString()),
                                startTime = obj.optLong("startTime", 0L),
                                endTime = if (obj.has("endTime")) obj.getLong("endTime") else null,
                                startBatteryPercent = obj.optInt("startBatteryPercent", 0),
                                endBatteryPercent = obj.optInt("endBatteryPercent", 0),
                                chargerType = obj.optString("chargerType", "AC Charger"),
                                peakWattage = obj.optDouble("peakWattage", 0.0),
                                averageWattage = obj.optDouble("averageWattage", 0.0),
                                averagePercentPerHour = obj.optDouble("averagePercentPerHour", 0.0),
                                cycleWear = obj.optDouble("cycleWear", 0.0),
                                energyMahGained = sampleEnergyMahGained,
                                to100PercentMah = obj.optInt("to100PercentMah", sampleEnergyMahGained),
                                deepSleepFraction = obj.optDouble("deepSleepFraction", 0.0),
                                intervalMinutes = obj.optInt("intervalMinutes", 5),
                                snapshots = parsedSnaps
                            )
                        )
                    }
                    _pastSessions.value = parsedList
                }
            } catch (e: Exception) {
                _pastSessions.value = emptyList()
            }
        }
    }

    /**
     * Rewrites the whole file with each call. Failures are ignored, so the in-memory history can
     * hold more than the file.
     */
    private fun savePastSessions(sessions: List<ChargingSession>) {
        scope.launch(Dispatchers.IO) {
            try {
                val arr = JSONArray()
                // limit persisted log to 100 past sessions
                sessions.take(100).forEach { session ->
                    val obj = JSONObject().apply {
                        put("sessionId", session.sessionId)
                        put("startTime", session.startTime)
                        session.endTime?.let { put("endTime", it) }
                        put("startBatteryPercent", session.startBatteryPercent)
                        put("endBatteryPercent", session.endBatteryPercent)
                        put("chargerType", session.chargerType)
                        put("peakWattage", session.peakWattage)
                        put("averageWattage", session.averageWattage)
                        // Written from percentPerHour under the averagePercentPerHour key, which
                        // loadPastSessions reads back into averagePercentPerHour.
                        put("averagePercentPerHour", session.percentPerHour)
                        put("cycleWear", session.cycleWear)
                        put("energyMahGained", session.energyMahGained)
                        put("to100PercentMah", session.to100PercentMah)
                        put("deepSleepFraction", session.deepSleepFraction)
                        put("intervalMinutes", session.intervalMinutes)
                        
                        val snapsArr = JSONArray()
                        session.snapshots.forEach { s ->
                            val sObj = JSONObject().apply {
                                put("minuteMark", s.minuteMark)
                                put("timestamp", s.timestamp)
                                put("wattage", s.wattage)
                                put("voltageVolts", s.voltageVolts)
                                put("currentMa", s.currentMa)
                                put("batteryPercent", s.batteryPercent)
                                put("temperatureCelsius", s.temperatureCelsius)
                            }
                            snapsArr.put(sObj)
                        }
                        put("snapshots", snapsArr)
                    }
                    arr.put(obj)
                }
                // Pretty-printed with a two-space indent.
                sessionFile.writeText(arr.toString(2))
            } catch (e: Exception) {
                // Ignore write failures
            }
        }
    }

    /**
     * Deletes the file first, then empties the published history; if delete throws, the history in
     * memory is kept.
     */
    fun clearHistory() {
        scope.launch(Dispatchers.IO) {
            try {
                if (sessionFile.exists()) sessionFile.delete()
                _pastSessions.value = emptyList()
            } catch (e: Exception) {
                // Ignore
            }
        }
    }
}
