/*
 * Connects the battery screen to the shared battery repository, the charging session manager and
 * the monitor service. It exposes their flows directly and keeps its own flows for the selected
 * tab, thermal threshold, current unit mode and calibration status. Construction starts repository
 * monitoring and onCleared stops it, so the two calls pair over the view model's lifetime. Setters
 * write through to the repository. The thermal threshold is also persisted and re-applied from the
 * stored preference, and the alert setters may stop the monitor service when nothing needs it.
 */
package com.zenvolix.host.features.battery

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvolix.host.data.AppPreferences
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BatteryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context is used for the singletons and the service calls, so no activity is
     * held by this view model.
     */
    private val appContext = application.applicationContext
    private val repo = BatteryRepository.getInstance(appContext)
    private val sessionManager = ChargingSessionManager.getInstance(appContext)
    private val prefs = AppPreferences(appContext)

    val liveState: StateFlow<LiveBatteryState> = repo.liveState
    val powerSamples: StateFlow<List<PowerSample>> = repo.powerSamples
    val activeSession: StateFlow<ChargingSession?> = sessionManager.activeSession
    val pastSessions: StateFlow<List<ChargingSession>> = sessionManager.pastSessions
    val monitorServiceRunning: StateFlow<Boolean> = BatteryMonitorService.isRunning

    private val _selectedTab = MutableStateFlow(BatteryTab.LIVE)
    val selectedTab: StateFlow<BatteryTab> = _selectedTab.asStateFlow()

    /**
     * Seeded from the repository's current value, so collectors see a threshold before the stored
     * preference is first collected in init.
     */
    private val _thermalThreshold = MutableStateFlow(repo.thermalThresholdCelsius)
    val thermalThreshold: StateFlow<Float> = _thermalThreshold.asStateFlow()

    private val _currentUnitMode = MutableStateFlow(repo.currentUnitMode)
    val currentUnitMode: StateFlow<Int> = _currentUnitMode.asStateFlow()

    private val _isCalibrating = MutableStateFlow(false)
    val isCalibrating: StateFlow<Boolean> = _isCalibrating.asStateFlow()

    init {
        repo.startMonitoring()

        // Keep the threshold in sync with the stored preference
        viewModelScope.launch {
            // Each stored value is written to both the repository and the exposed flow, which
            // keeps the two equal to the preference.
            prefs.batteryThermalThresholdFlow.collect { celsius ->
                repo.thermalThresholdCelsius = celsius
                _thermalThreshold.value = celsius
            }
        }
    }

    fun selectTab(tab: BatteryTab) {
        _selectedTab.value = tab
    }

    fun getDischargeStats(): DischargeStats = repo.getDischargeStats()

    /**
     * Health is computed from a snapshot of past sessions taken at call time, so later session
     * changes need another call.
     */
    fun getHealthState(): BatteryHealthState = repo.getHealthState(pastSessions.value)

    fun getDesignCapacity(): Int = repo.designCapacityMah

    fun getLoggingInterval(): Int = repo.loggingIntervalMinutes

    fun isHighTempAlertEnabled(): Boolean = repo.highTempAlertEnabled

    fun setDualCellMode(enabled: Boolean) {
        repo.setDualCellMode(enabled)
    }

    fun setChargeAlarmPercent(percent: Int) {
        repo.chargeAlarmPercent = percent
        syncBackgroundGuardIfNeeded()
    }

    fun setHighTempAlert(enabled: Boolean) {
        repo.highTempAlertEnabled = enabled
        syncBackgroundGuardIfNeeded()
    }

    /**
     * The in-memory values change at once, so the UI updates without waiting for the preference
     * write.
     */
    fun setThermalThreshold(celsius: Float) {
        repo.thermalThresholdCelsius = celsius
        _thermalThreshold.value = celsius
        // The write runs in viewModelScope and may be cancelled if the view model is cleared
        // first.
        viewModelScope.launch {
            prefs.setBatteryThermalThreshold(celsius)
        }
    }

    /**
     * Unlike the threshold, the unit mode goes only to the repository and this flow, with no
     * preference write here.
     */
    fun setCurrentUnitMode(mode: Int) {
        repo.currentUnitMode = mode
        _currentUnitMode.value = mode
    }

    fun setLoggingInterval(minutes: Int) {
        repo.loggingIntervalMinutes = minutes
    }

    fun setDesignCapacity(mah: Int) {
        repo.designCapacityMah = mah
    }

    fun toggleMonitorService() {
        // Decides from the running flag as it stands now, so each call flips whatever state the
        // service currently reports.
        if (BatteryMonitorService.isRunning.value) {
            BatteryMonitorService.stop(appContext)
        } else {
            BatteryMonitorService.start(appContext)
        }
    }

    fun recalibrateHealth() {
        viewModelScope.launch {
            // The flag covers the reset, the 550 ms wait and the fresh sample, so the UI can show
            // progress for the whole sequence.
            _isCalibrating.value = true
            repo.resetHealthCalibration()
            // Short delay before sampling
            delay(550)
            // Push a fresh metric sample after the reset
            val state = repo.readCurrentMetrics()
            // Pushing the new reading lets live collectors see post-reset metrics without waiting
            // for monitoring to produce one.
            repo.pushLiveSample(state)
            _isCalibrating.value = false
        }
    }

    private fun syncBackgroundGuardIfNeeded() {
        // This only ever stops the service and never starts it. The service keeps running while
        // the high-temperature alert is on or the charge alarm is between 50 and 100 inclusive.
        // For example, an alarm of 40 with the alert off stops a running service, while an alarm
        // of 80 leaves it alone.
        val mustRun = isHighTempAlertEnabled() || (repo.chargeAlarmPercent in 50..100)
        if (!mustRun && BatteryMonitorService.isRunning.value) {
            BatteryMonitorService.stop(appContext)
        }
    }

    fun clearSessionHistory() {
        sessionManager.clearHistory()
    }

    fun resetDischargeStats() {
        repo.resetDischargeStats()
    }

    override fun onCleared() {
        // Stops the monitoring started in init before the base cleanup.
        repo.stopMonitoring()
        super.onCleared()
    }
}
