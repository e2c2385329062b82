/*
 * Reads the battery's level, voltage, current, temperature and plug state, turns each reading into
 * a LiveBatteryState, and publishes it through liveState along with a short powerSamples history.
 * A single polling coroutine, shared by reference count through startMonitoring and
 * stopMonitoring, pushes a fresh snapshot every 1.2 s while charging or 2.8 s otherwise and
 * forwards it to ChargingSessionManager. recordTelemetrySample splits the time between samples
 * into screen-on, screen-off awake and deep-sleep time and adds up the drain, which
 * getDischargeStats turns into rates and runtime projections. Settings, discharge totals and the
 * learned capacity share one SharedPreferences file.
 */
package com.zenvolix.host.features.battery

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Polls battery state through BatteryManager, sysfs and PowerManager and keeps
 * screen-on / screen-off discharge statistics.
 */
class BatteryRepository private constructor(context: Context) {
    /**
     * Only the application context is held, so the process-wide instance never keeps an activity
     * alive.
     */
    private val appContext = context.applicationContext
    private val batteryManager =
        appContext.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    /**
     * Nullable cast: every isInteractive read below falls back to true when this is null, so the
     * device then counts as screen-on.
     */
    private val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
    /**
     * Holds user settings, the dis_* discharge totals and the learned estimated_capacity_mah, all
     * written with apply().
     */
    private val prefs = appContext.getSharedPreferences("studio_battery_prefs", Context.MODE_PRIVATE)

    // Dual-Cell 2S LiPo Mode (Series Pack toggle). Defaults to false.
    var isDualCellModeEnabled: Boolean
        get() = prefs.getBoolean("is_dual_cell_mode_enabled", false)
        set(value) {
            // apply() updates the in-memory preferences at once, so the readCurrentMetrics call
            // below already sees the new flag.
            prefs.edit().putBoolean("is_dual_cell_mode_enabled", value).apply()
            // Instantly re-read metrics to update UI state
            _liveState.value = readCurrentMetrics()
        }

    /**
     * Defaults to 80 and is not clamped; readCurrentMetrics only projects a target ETA when the
     * value lies in 50..99 and above the current level.
     */
    var chargeAlarmPercent: Int
        get() = prefs.getInt("charge_alarm_percent", 80)
        set(value) {
            prefs.edit().putInt("charge_alarm_percent", value).apply()
            _liveState.value = readCurrentMetrics() // Re-calculate ETA targets immediately
        }

    /**
     * Defaults to true; unlike the dual-cell, alarm, unit and capacity setters, this setter does
     * not refresh liveState.
     */
    var highTempAlertEnabled: Boolean
        get() = prefs.getBoolean("battery_high_temp_alert", true)
        set(value) = prefs.edit().putBoolean("battery_high_temp_alert", value).apply()

    /**
     * Clamped to 36–52 °C on both write and read, so a value stored out of range still comes back
     * inside it; the default is 42.
     */
    var thermalThresholdCelsius: Float
        get() = prefs.getFloat("battery_thermal_threshold", 42.0f).coerceIn(36f, 52f)
        set(value) = prefs.edit().putFloat("battery_thermal_threshold", (value.coerceIn(36f, 52f))).apply()

    /**
     * Stored as given with no range check; the default is 5.
     */
    var loggingIntervalMinutes: Int
        get() = prefs.getInt("logging_interval_minutes", 5)
        set(value) = prefs.edit().putInt("logging_interval_minutes", value).apply()

    // Dynamic Current Unit Parser (Auto / mA / μA)
    var currentUnitMode: Int
        get() = prefs.getInt("current_unit_mode", 0) // 0 = auto, 1 = mA, 2 = μA
        set(value) {
            // Clamped on write only; readCurrentMetrics treats any value other than 1 or 2 as
            // auto.
            prefs.edit().putInt("current_unit_mode", value.coerceIn(0, 2)).apply()
            _liveState.value = readCurrentMetrics()
        }

    // Persistent Design Capacity & State of Health Calibration
    var designCapacityMah: Int
        get() {
            // Values of 500 or less, including the 0 default, count as unset, so the factory probe
            // runs again on every read until a capacity is saved.
            val saved = prefs.getInt("design_capacity_mah", 0)
            return if (saved > 500) saved else detectFactoryDesignCapacity()
        }
        set(value) {
            // The clamp keeps a saved capacity within 500..25000 mAh, and the refresh recomputes
            // the %/h rate and ETAs against it.
            prefs.edit().putInt("design_capacity_mah", value.coerceIn(500, 25000)).apply()
            _liveState.value = readCurrentMetrics()
        }

    // Usable capacity learned from charging sessions; falls back to the design capacity
    var estimatedCapacityMah: Int
        get() {
            // The fallback chain is learned capacity, then saved design capacity, then the probed
            // factory value.
            val saved = prefs.getInt("estimated_capacity_mah", 0)
            return if (saved > 500) saved else designCapacityMah
        }
        set(value) = prefs.edit().putInt("estimated_capacity_mah", value.coerceIn(500, 25000)).apply()

    /**
     * Goes through the property setter, so liveState is refreshed as well.
     */
    fun setDualCellMode(enabled: Boolean) {
        isDualCellModeEnabled = enabled
    }

    /**
     * Without the key, estimatedCapacityMah falls back to design capacity, and getHealthState
     * reports uncalibrated until a benchmark session arrives.
     */
    fun resetHealthCalibration() {
        prefs.edit().remove("estimated_capacity_mah").apply()
        _liveState.value = readCurrentMetrics()
    }

    /**
     * Guards activeSubscribers and job together so the count and the loop start and stop
     * consistently.
     */
    private val monitorLock = Any()
    private var activeSubscribers = 0
    private var job: Job? = null

    // Latest battery snapshot.
    private val _liveState = MutableStateFlow(readCurrentMetrics())
    /**
     * The backing flow is seeded by a synchronous readCurrentMetrics during construction, which
     * needs appContext, batteryManager, powerManager and prefs to be declared above it.
     */
    val liveState = _liveState.asStateFlow()

    // Rolling history of the last 45 samples.
    private val _powerSamples = MutableStateFlow<List<PowerSample>>(emptyList())
    /**
     * Holds at most 45 PowerSample entries, oldest first.
     */
    val powerSamples = _powerSamples.asStateFlow()

    /**
     * Called for every polling tick and by onScreenStateChanged; it sets liveState and appends to
     * the history in one step.
     */
    fun pushLiveSample(metrics: LiveBatteryState) {
        _liveState.value = metrics
        val sample = PowerSample(
            timestamp = System.currentTimeMillis(),
            wattage = metrics.wattage,
            currentMa = metrics.currentMa,
            temperatureCelsius = metrics.temperatureCelsius,
            isCharging = metrics.isCharging,
        )
        // Only the newest 45 samples are kept, with the oldest dropped first.
        // update() retries when another thread appended in between, so no sample is lost.
        _powerSamples.update { (it + sample).takeLast(45) }
    }

    // ===========================================================================
    // Screen-State Discharge Telemetry
    // Splits the time between samples into awake and deep-sleep time and
    // accumulates screen-on / screen-off drain; totals are persisted in prefs.
    // ===========================================================================
    private val repoScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * elapsedRealtime keeps counting in deep sleep while uptimeMillis does not, so the gap between
     * their deltas over an interval is time spent asleep.
     */
    private var lastSampleElapsedMs = SystemClock.elapsedRealtime()
    private var lastSampleUptimeMs = SystemClock.uptimeMillis()
    private var lastSampleScreenOn = powerManager?.isInteractive ?: true
    /**
     * -1 means no baseline yet: the first recordTelemetrySample only stores the current reading
     * and adds nothing.
     */
    private var lastSamplePercent = -1

    /**
     * Totals are loaded at construction, so they survive process restarts; the *Mas fields are
     * milliamp-seconds and the *PctDrop fields are summed percentage points.
     */
    private var screenOnMs = prefs.getLong("dis_screen_on_ms", 0L)
    private var screenOnMas = prefs.getFloat("dis_screen_on_mas", 0.0f).toDouble()
    private var screenOnPctDrop = prefs.getFloat("dis_screen_on_pct", 0.0f).toDouble()

    private var screenOffAwakeMs = prefs.getLong("dis_screen_off_awake_ms", 0L)
    private var deepSleepMs = prefs.getLong("dis_deep_sleep_ms", 0L)
    private var screenOffMas = prefs.getFloat("dis_screen_off_mas", 0.0f).toDouble()
    private var screenOffPctDrop = prefs.getFloat("dis_screen_off_pct", 0.0f).toDouble()
    private var lastSampleCharging = false
    /**
     * Guards every lastSample* field, every total and lastDischargeFlushMs.
     */
    private val dischargeLock = Any()
    /**
     * Zero lets the first unforced flush through unless the device booted less than 25 s ago.
     */
    private var lastDischargeFlushMs = 0L

    /**
     * The interval that just ended is booked under the previous screen state, then the caller's
     * value becomes the new baseline and the totals are written at once; the pushed snapshot also
     * carries the caller's value instead of the isInteractive reading taken inside
     * readCurrentMetrics.
     */
    fun onScreenStateChanged(screenOnNow: Boolean) {
        val metrics = readCurrentMetrics()
        recordTelemetrySample(metrics, isScreenOnOverride = screenOnNow, forceFlush = true)
        pushLiveSample(metrics.copy(isScreenOn = screenOnNow))
    }

    fun recordTelemetrySample(
        metrics: LiveBatteryState,
        isScreenOnOverride: Boolean? = null,
        forceFlush: Boolean = false
    ) {
        val nowElapsed = SystemClock.elapsedRealtime()
        val nowUptime = SystemClock.uptimeMillis()
        // An explicit override wins; without one, isInteractive is used, and true when no
        // PowerManager exists.
        val screenOnNow = isScreenOnOverride ?: (powerManager?.isInteractive ?: true)

        synchronized(dischargeLock) {
            // First call after construction: record the baseline and return without accumulating.
            if (lastSamplePercent < 0) {
                lastSampleElapsedMs = nowElapsed
                lastSampleUptimeMs = nowUptime
                lastSampleScreenOn = screenOnNow
                lastSamplePercent = metrics.batteryPercent
                lastSampleCharging = metrics.isCharging
                return
            }

            // Clamped to 0..one day, so a huge gap adds at most 24 h; awake time is capped by
            // elapsed time, keeping sleep non-negative. Example: 600 000 ms elapsed with 150 000
            // ms uptime gives 450 000 ms of deep sleep.
            val elapsedDeltaMs = (nowElapsed - lastSampleElapsedMs)
                .coerceIn(0L, 86_400_000L)
            val awakeDeltaMs = (nowUptime - lastSampleUptimeMs)
                .coerceIn(0L, elapsedDeltaMs)
            val sleepDeltaMs = (elapsedDeltaMs - awakeDeltaMs).coerceAtLeast(0L)

            // Only account discharge when we were (and are) discharging between ticks.
            if (!metrics.isCharging && !lastSampleCharging && elapsedDeltaMs >= 250L) {
                // A rise in level counts as 0, so drop stays within 0..100 points.
                val drop = (lastSamplePercent - metrics.batteryPercent).coerceIn(0, 100).toDouble()
                val loadMa = abs(metrics.currentMa)

                // The whole interval goes to the screen state recorded at the previous sample.
                if (lastSampleScreenOn) {
                    screenOnMs += elapsedDeltaMs
                    // Currents outside 1–15000 mA, including 0 when unreadable, add time and drop
                    // but no charge. Example: 60 s at 300 mA adds 18 000 mAs.
                    if (loadMa in 1.0..15_000.0) {
                        screenOnMas += (elapsedDeltaMs / 1000.0) * loadMa
                    }
                    screenOnPctDrop += drop
                } else {
                    // Charge is multiplied by awake time only, so deep-sleep intervals raise
                    // deepSleepMs without adding mAs.
                    screenOffAwakeMs += awakeDeltaMs
                    deepSleepMs += sleepDeltaMs
                    if (loadMa in 1.0..15_000.0) {
                        screenOffMas += (awakeDeltaMs / 1000.0) * loadMa
                    }
                    screenOffPctDrop += drop
                }

                // Any level drop forces a write; otherwise writes are limited to one per 25 s.
                flushDischargePrefs(force = forceFlush || drop > 0.0)
            }

            // The baseline moves on even when the interval was skipped, so charging periods and
            // gaps under 250 ms are dropped rather than carried into the next interval.
            lastSampleElapsedMs = nowElapsed
            lastSampleUptimeMs = nowUptime
            lastSampleScreenOn = screenOnNow
            lastSamplePercent = metrics.batteryPercent
            lastSampleCharging = metrics.isCharging
        }
    }

    /**
     * Only called with dischargeLock held. SharedPreferences has no double type, so the sums are
     * saved as Float and reload with Float precision.
     */
    private fun flushDischargePrefs(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        if (!force && now - lastDischargeFlushMs < 25_000L) return
        lastDischargeFlushMs = now
        prefs.edit()
            .putLong("dis_screen_on_ms", screenOnMs)
            .putFloat("dis_screen_on_mas", screenOnMas.toFloat())
            .putFloat("dis_screen_on_pct", screenOnPctDrop.toFloat())
            .putLong("dis_screen_off_awake_ms", screenOffAwakeMs)
            .putLong("dis_deep_sleep_ms", deepSleepMs)
            .putFloat("dis_screen_off_mas", screenOffMas.toFloat())
            .putFloat("dis_screen_off_pct", screenOffPctDrop.toFloat())
            .apply()
    }

    /**
     * The baseline is taken from the last published snapshot rather than reset to -1, so the very
     * next sample already accumulates.
     */
    fun resetDischargeStats() {
        synchronized(dischargeLock) {
            screenOnMs = 0L
            screenOnMas = 0.0
            screenOnPctDrop = 0.0
            screenOffAwakeMs = 0L
            deepSleepMs = 0L
            screenOffMas = 0.0
            screenOffPctDrop = 0.0
            lastSampleElapsedMs = SystemClock.elapsedRealtime()
            lastSampleUptimeMs = SystemClock.uptimeMillis()
            lastSampleScreenOn = powerManager?.isInteractive ?: true
            lastSamplePercent = _liveState.value.batteryPercent
            lastSampleCharging = _liveState.value.isCharging
            flushDischargePrefs(force = true)
        }
        _liveState.value = readCurrentMetrics()
    }

    /**
     * Each call increments the count even when the loop is already running, so every call needs
     * one matching stopMonitoring.
     */
    fun startMonitoring() {
        synchronized(monitorLock) {
            activeSubscribers++
            if (job?.isActive == true) return

            job = repoScope.launch {
                // Resolved inside the coroutine on Dispatchers.Default; every snapshot is passed
                // to it after being published.
                val sessionMgr = ChargingSessionManager.getInstance(appContext)
                while (isActive) {
                    val metrics = readCurrentMetrics()
                    pushLiveSample(metrics)
                    sessionMgr.onBatteryBroadcast(metrics)
                    // Poll faster while charging
                    val delayMs = if (metrics.isCharging) 1_200L else 2_800L
                    // Cancellation from stopMonitoring takes effect here or at the isActive check.
                    delay(delayMs)
                }
            }
        }
    }

    /**
     * The count never drops below 0, so extra calls are ignored; the loop stops only when the last
     * subscriber leaves.
     */
    fun stopMonitoring() {
        synchronized(monitorLock) {
            activeSubscribers = (activeSubscribers - 1).coerceAtLeast(0)
            if (activeSubscribers == 0) {
                job?.cancel()
                job = null
            }
        }
    }

    /**
     * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last broadcast
     * without subscribing. If that is null, the defaults apply: 0 %, 4000 mV and 30.0 °C. This
     * runs on whatever thread calls it, including the setters above.
     */
    fun readCurrentMetrics(): LiveBatteryState {
        val intent = appContext.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        // FULL status or any plug source counts as charging, even when status says otherwise.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL ||
                plugged != 0
        val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) ?: 0
        val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        // Truncates: level 45 of scale 50 gives 90. A scale of 0 or less uses level unchanged.
        val percentage = if (scale > 0) (level.toFloat() / scale * 100f).toInt() else level
        
        // Read raw battery voltage (default 4000mV)
        val rawVoltageMv = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 4000) ?: 4000
        // Readings under 50 are multiplied by 1000, so 4 becomes 4000 mV.
        val voltageMv = if (rawVoltageMv < 50) rawVoltageMv * 1000 else rawVoltageMv
        val voltageRaw = voltageMv / 1000.0
        // Current telemetry strategy sequence:
        // 1. Primary hardware polling using standard BatteryManager API
        val currentRaw = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        // Int.MIN_VALUE and 0 both mean no reading and move on to the next source; if every source
        // fails, the current is 0.
        val finalCurrentRaw = if (currentRaw == Int.MIN_VALUE || currentRaw == 0) {
            // 2. Fallback polling to BatteryManager's Average Current property
            val avgCurrentRaw = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
            if (avgCurrentRaw == Int.MIN_VALUE || avgCurrentRaw == 0) {
                // 3. Fallback direct sysfs file reading
                readSysfsCurrent() ?: 0
            } else {
                avgCurrentRaw
            }
        } else {
            currentRaw
        }
        
        // Normalize sign so charging is positive and discharging is negative across various ROMs
        val normalizedRaw = when {
            // The sign is forced from isCharging: a charging reading of -1500 becomes 1500, and a
            // discharging 800 becomes -800.
            isCharging && finalCurrentRaw < 0 -> abs(finalCurrentRaw)
            !isCharging && finalCurrentRaw > 0 -> -abs(finalCurrentRaw)
            else -> finalCurrentRaw
        }

        // Resolve current into mA based on the unit mode
        val currentValMaRaw = when (currentUnitMode) {
            // In auto mode, 850 stays 850 mA and -1 250 000 becomes -1250 mA; 0 stays 0.
            1 -> normalizedRaw.toDouble() // Fixed mA
            2 -> normalizedRaw / 1_000.0 // Fixed μA -> mA
            else -> {
                // Auto: magnitudes below 10000 are taken as mA, larger ones as μA
                if (abs(normalizedRaw) in 1..9999) normalizedRaw.toDouble() else normalizedRaw / 1_000.0
            }
        }

        val isDualCell = isDualCellModeEnabled

        // Instantaneous read physical conditions:
        // If measured pack voltage is high (>= 6.0V), then regardless of user toggle,
        // we identify it as a dual-cell 2S configuration and report half of it as the cell voltage.
        val isActuallyDualCell = voltageRaw >= 6.0
        // Only the user toggle doubles the current; a measured series pack does not.
        val amps = if (isDualCell) currentValMaRaw * 2.0 else currentValMaRaw

        // The measured test wins over the toggle: 7.6 V measured gives cell 3.8 V and pack 7.6 V;
        // with the toggle and 3.8 V measured, cell 3.8 V and pack 7.6 V.
        val (calculatedCellVoltage, calculatedPackVoltage, batteryConfig) = if (isActuallyDualCell) {
            Triple(voltageRaw / 2.0, voltageRaw, "2S Dual-Cell")
        } else if (isDualCell) {
            Triple(voltageRaw, 2.0 * voltageRaw, "2S Dual-Cell")
        } else {
            Triple(voltageRaw, voltageRaw, "Single-Cell")
        }
        
        // Power uses the absolute current, so it is never negative: with the toggle, the cell
        // voltage times the doubled current (3.8 V × 2 × 1000 mA = 7.6 W); otherwise the pack
        // voltage, which a measured 2S pack gives in full (7.6 V × 1000 mA = 7.6 W).
        val rawWatts = (if (isDualCell) calculatedCellVoltage else calculatedPackVoltage) * (abs(amps) / 1000.0)
        
        // Fallback watt estimation if charging but the measured power is near zero
        val wattage = if (isCharging && rawWatts < 0.1) {
            // Used when charging but the current reads near zero, so a plugged device still shows
            // a fixed per-source estimate.
            when (plugged) {
                BatteryManager.BATTERY_PLUGGED_AC -> if (isDualCell || isActuallyDualCell) 20.0 else 10.0
                BatteryManager.BATTERY_PLUGGED_USB -> 4.5
                BatteryManager.BATTERY_PLUGGED_WIRELESS -> 7.5
                else -> 4.5
            }
        } else {
            rawWatts
        }

        // The extra is in tenths of a degree, so 312 becomes 31.2 °C.
        val tempCelsius = (intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 300) ?: 300) / 10.0
        val source = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> if (isDualCell || isActuallyDualCell) "AC Fast Charge" else "AC Charger"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB Port"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless Pad"
            BatteryManager.BATTERY_PLUGGED_DOCK -> "Dock"
            else -> if (isCharging) "Connected" else "On Battery"
        }
        // Nullable when there is no broadcast; unknown and unlisted codes fall through to
        // "Healthy".
        val healthRaw = intent?.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)
        val health = when (healthRaw) {
            BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheated"
            BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
            BatteryManager.BATTERY_HEALTH_DEAD -> "Degraded"
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Over Voltage"
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Failure"
            else -> "Healthy"
        }

        // Thresholds are checked from the top, so 30 W reads "Ultra-Fast" and 7.5 W reads "Fast
        // Charge".
        val chargeStatusDesc = when {
            !isCharging -> "Discharging · ${"%.1f".format(Locale.US, abs(wattage))} W"
            wattage >= 45.0 -> "HyperCharge · ${"%.1f".format(Locale.US, wattage)} W"
            wattage >= 25.0 -> "Ultra-Fast · ${"%.1f".format(Locale.US, wattage)} W"
            wattage >= 7.5 -> "Fast Charge · ${"%.1f".format(Locale.US, wattage)} W"
            else -> "Trickle · ${"%.1f".format(Locale.US, wattage)} W"
        }

        // Charging speed (%/h of design capacity) and ETA projections
        val designCap = designCapacityMah.toDouble()
        // Example: 900 mA against 4500 mAh is 20 %/h; 5 mA or less gives 0. The sign follows the
        // charging state, rounded to one decimal.
        val currentRatePctPerHr = if (abs(amps) > 5.0) (abs(amps) / designCap * 100.0) else 0.0
        val chargeSpeedPctPerHr = currentRatePctPerHr.let {
            Math.round((if (isCharging) it else -it) * 10.0) / 10.0
        }

        var etaTarget: Int? = null
        var etaFull: Int? = null
        val alarmLimit = chargeAlarmPercent
        // ETAs stay null unless charging above 150 mA.
        if (isCharging && abs(amps) > 150.0) {
            val rateMa = abs(amps)
            // ETA to charge alarm percentage threshold
            if (alarmLimit in 50..99 && alarmLimit > percentage) {
                // Example: 4500 mAh, 40 % now, alarm 80 %, 1500 mA gives 1800 mAh / 1500 mA = 1.2
                // h, which is 72 minutes.
                val neededTargetMah = ((alarmLimit - percentage) / 100.0) * designCap
                val hoursTarget = neededTargetMah / rateMa
                etaTarget = (hoursTarget * 60.0).toInt().coerceAtLeast(1)
            }
            // ETA to 100%
            if (percentage < 100) {
                val neededFullMah = ((100 - percentage) / 100.0) * designCap
                // Li-Ion CC-CV taper stage adjustment: final charging speed is lower than bulk rate
                val taperedRateMa = rateMa * 0.8
                val hoursFull = neededFullMah / taperedRateMa
                etaFull = (hoursFull * 60.0).toInt().coerceAtLeast(1)
            }
        }

        // Real-time incremental wear estimation
        val wearRate = BatteryWearCalculator.calculateWear(
            startPercent = (percentage - 20).coerceAtLeast(0),
            endPercent = percentage
        )

        // Rounding is half up: wattage and current to 0.1, voltages to 0.01. isScreenOn is read
        // here again, independently of any override.
        return LiveBatteryState(
            wattage = Math.round(wattage * 10.0) / 10.0,
            cellVoltageVolts = Math.round(calculatedCellVoltage * 100.0) / 100.0,
            packVoltageVolts = Math.round(calculatedPackVoltage * 100.0) / 100.0,
            currentMa = Math.round(amps * 10.0) / 10.0,
            rawVoltageVolts = Math.round(voltageRaw * 100.0) / 100.0,
            rawCurrentMa = Math.round(currentValMaRaw * 10.0) / 10.0,
            batteryConfiguration = batteryConfig,
            isDualCellModeEnabled = isDualCell,
            isSeriesPackDetected = isActuallyDualCell,
            batteryPercent = percentage,
            temperatureCelsius = tempCelsius,
            isCharging = isCharging,
            isScreenOn = powerManager?.isInteractive ?: true,
            pluggedSource = source,
            health = health,
            chargeSpeedCategory = chargeStatusDesc,
            chargeSpeedPercentPerHour = chargeSpeedPctPerHr,
            estimatedTimeToTargetMinutes = etaTarget,
            estimatedTimeToFullMinutes = etaFull,
            sessionCycleWear = wearRate,
            chargeAlarmPercent = alarmLimit,
            chargeCounterUah = batteryManager.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        )
    }

    /**
     * The snapshot and design capacity are read outside the lock and the totals inside it, so they
     * may come from slightly different moments.
     */
    fun getDischargeStats(): DischargeStats {
        val currentState = _liveState.value
        val percent = currentState.batteryPercent.toDouble()
        val currentLoadMa = abs(currentState.currentMa)
        val design = designCapacityMah.toDouble()
        synchronized(dischargeLock) {
            val offMs = screenOffAwakeMs + deepSleepMs
            // At least one minute in either state counts as measured data.
            val hasData = screenOnMs >= 60_000L || offMs >= 60_000L

            // Average current is mAs divided by seconds: 18 000 mAs over 60 s gives 300 mA. Under
            // 20 s, it reports 0.
            val onMasc = if (screenOnMs >= 20_000L) {
                screenOnMas / (screenOnMs / 1000.0)
            } else {
                0.0
            }
            val offMasc = if (offMs >= 20_000L) {
                screenOffMas / (offMs / 1000.0)
            } else {
                0.0
            }
            // Deep-sleep share of all screen-off time, e.g. 45 of 60 minutes gives 75 %.
            val deepPct = if (offMs >= 10_000L) {
                (deepSleepMs.toDouble() / offMs * 100.0).coerceIn(0.0, 100.0)
            } else {
                0.0
            }

            // Prefer directly observed percentage drops, then current-based estimates, then a fixed default.
            val measuredOnWph = when {
                // Example: 6 points over 30 minutes gives 12 %/h. Otherwise 450 mA against 4500
                // mAh gives 10 %/h. The result is clamped to 1..60.
                screenOnMs >= 180_000L && screenOnPctDrop >= 1.0 ->
                    screenOnPctDrop / (screenOnMs / 3_600_000.0)
                onMasc > 15.0 -> (onMasc / design) * 100.0
                !currentState.isCharging && currentLoadMa > 15.0 -> (currentLoadMa / design) * 100.0
                else -> 11.5
            }.coerceIn(1.0, 60.0)

            // Standby fallback is 12 % of the screen-on rate within 0.6..2.8, e.g. 12 %/h gives
            // 1.44 %/h.
            val slowBaseline = (measuredOnWph * 0.12).coerceIn(0.6, 2.8)
            val measuredOffWph = when {
                // Needs five minutes off and at least one point of drop before the observed rate
                // is used; the result is clamped to 0.2..20.
                offMs >= 300_000L && screenOffPctDrop >= 1.0 ->
                    screenOffPctDrop / (offMs / 3_600_000.0)
                offMasc > 2.0 -> (offMasc / design) * 100.0
                else -> slowBaseline
            }.coerceIn(0.2, 20.0)

            // Hours are the level divided by the rate. Example, combined: 80 % / (0.35 × 12 + 0.65
            // × 1.44 = 5.136) ≈ 15.6 h. Minute counts are truncated.
            return DischargeStats(
                screenOnCurrentMa = (Math.round(onMasc * 10.0) / 10.0),
                screenOffCurrentMa = (Math.round(offMasc * 10.0) / 10.0),
                deepSleepPercentage = (Math.round(deepPct * 10.0) / 10.0),
                projectedScreenOnHours = (Math.round((percent / measuredOnWph) * 10.0) / 10.0),
                projectedStandbyHours = (Math.round((percent / measuredOffWph) * 10.0) / 10.0),
                projectedCombinedHours = Math.round(
                    (percent / (0.35 * measuredOnWph + 0.65 * measuredOffWph).coerceAtLeast(0.5)) * 10.0
                ) / 10.0,
                screenOnDrainPercentPerHour = (Math.round(measuredOnWph * 10.0) / 10.0),
                screenOffDrainPercentPerHour = (Math.round(measuredOffWph * 10.0) / 10.0),
                screenOnMinutes = (screenOnMs / 60_000L).toInt(),
                screenOffMinutes = (offMs / 60_000L).toInt(),
                deepSleepMinutes = (deepSleepMs / 60_000L).toInt(),
                hasMeasuredData = hasData
            )
        }
    }

    // Battery Health & State of Health (SoH) estimation from charging sessions
    fun getHealthState(sessions: List<ChargingSession> = emptyList()): BatteryHealthState {
        // Side effect: a plausible learned capacity is written to prefs, so later calls with no
        // sessions still report calibrated.
        val design = designCapacityMah
        val totalSessions = sessions.size
        // Wear is summed over all sessions, not only the benchmark ones.
        val cumulativeWear = sessions.sumOf { it.cycleWear }.let { Math.round(it * 10.0) / 10.0 }
        
        // Plausible capacity range: 40% to 120% of the design capacity
        val validEnergyFloor = (design * 0.4).toInt()
        // For 4500 mAh, the accepted range is 1800..5400 mAh.
        val validEnergyCeil = (design * 1.2).toInt()
        
        // Filter sessions to find clean benchmark charging runs (>= 15% gain, little deep sleep, plausible capacity)
        val validSessions = sessions.filter { s ->
            val validEnergy = if (s.to100PercentMah > 0) s.to100PercentMah else s.energyMahGained
            // Each session's implied full capacity scales its energy to 100 %: 1200 mAh over 30 %
            // gives 4000 mAh. to100PercentMah is preferred when positive.
            s.percentageGain >= 15 &&
            validEnergy > 0 &&
            !(s.deepSleepFraction > 0.35) &&
            (validEnergy * 100.0 / s.percentageGain).toInt() in validEnergyFloor..validEnergyCeil
        }
        
        // Sessions are pooled rather than averaged, so larger gains weigh more.
        val benchmarksMah = validSessions.sumOf { if (it.to100PercentMah > 0) it.to100PercentMah else it.energyMahGained }
        val totalPctGain = validSessions.sumOf { it.percentageGain }
        
        // Calibrated once benchmark sessions exist or a capacity estimate was stored earlier
        val isCalibrated = validSessions.isNotEmpty() || prefs.getInt("estimated_capacity_mah", 0) > 500
        
        val currentEstCap = if (isCalibrated) {
            if (validSessions.isNotEmpty() && totalPctGain > 0) {
                // Store the learned capacity only when it lies in the plausible range
                val calculated = (benchmarksMah * 100.0 / totalPctGain).toInt()
                if (calculated in validEnergyFloor..validEnergyCeil) {
                    prefs.edit().putInt("estimated_capacity_mah", calculated).apply()
                    calculated
                } else {
                    estimatedCapacityMah
                }
            } else {
                estimatedCapacityMah
            }
        } else {
            design
        }
        
        val healthPct = if (isCalibrated) {
            // Example: 4000 / 4500 = 88.9 %, rounded to 89 and kept within 30..105.
            Math.round(currentEstCap.toDouble() / design * 100.0).toInt().coerceIn(30, 105)
        } else {
            100 // Not calibrated yet
        }
        
        return BatteryHealthState(
            designCapacityMah = design,
            estimatedCapacityMah = currentEstCap,
            healthPercentage = healthPct,
            totalSessions = totalSessions,
            benchmarkSessionsCount = validSessions.size,
            totalMahAnalyzed = benchmarksMah,
            totalPercentAnalyzed = totalPctGain,
            cumulativeWear = cumulativeWear,
            isCalibrated = isCalibrated
        )
    }

    // Factory design capacity from the hidden PowerProfile API
    private fun detectFactoryDesignCapacity(): Int {
        // Reflection failure, a non-Double result, or any value outside 500–25000 gives 4500.
        return try {
            val profileClass = Class.forName("com.android.internal.os.PowerProfile")
            val profile = profileClass.getConstructor(Context::class.java).newInstance(appContext)
            val cap = profileClass.getMethod("getBatteryCapacity").invoke(profile) as? Double
            if (cap != null && cap > 500.0 && cap < 25000.0) {
                cap.toInt()
            } else {
                4500
            }
        } catch (e: Exception) {
            // Hidden API not accessible
            4500
        }
    }

    companion object {
        @Volatile
        private var instance: BatteryRepository? = null

        fun getInstance(context: Context): BatteryRepository = instance ?: synchronized(this) {
            instance ?: BatteryRepository(context.applicationContext).also { instance = it }
        }
    }

    /**
     * Returns the first readable non-zero integer in list order, raw; readCurrentMetrics resolves
     * the unit. Read errors skip to the next path, and null means none matched.
     */
    private fun readSysfsCurrent(): Int? {
        val paths = listOf(
            "/sys/class/power_supply/battery/current_now",
            "/sys/class/power_supply/battery/batt_current",
            "/sys/class/power_supply/battery/batt_current_now",
            "/sys/class/power_supply/bms/current_now",
            "/sys/class/power_supply/battery/BatteryAverageCurrent",
            "/sys/class/power_supply/battery/batt_current_ua_now"
        )
        for (path in paths) {
            try {
                val file = File(path)
                if (file.exists() && file.canRead()) {
                    val value = file.readText().trim().toIntOrNull()
                    if (value != null && value != 0) {
                        return value
                    }
                }
            } catch (e: Exception) {
                // Ignore security exceptions or file read issues
            }
        }
        return null
    }
}
