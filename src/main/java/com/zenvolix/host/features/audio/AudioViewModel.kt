/*
 * Exposes audio routing state and actions to the screen, sending every call to the running
 * AudioMatrixService's repository when one exists and to a preview repository owned here
 * otherwise. The repository is looked up again on each property read and call, so flows taken
 * before the service starts or stops keep pointing at the old source. Choosing a device lock or a
 * profile starts the service first, and resetting to default clears the locks and then stops it. A
 * separate microphone test reads 16-bit PCM on the IO dispatcher and publishes a level from 0 to 1
 * in micLevel, with isTestingMic true while the test runs.
 */
package com.zenvolix.host.features.audio

import android.Manifest
import android.app.Application
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.sqrt

class AudioViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    /**
     * Owned by this ViewModel and destroyed in onCleared; it is used whenever the service has no
     * active repository.
     */
    private val previewRepo = AudioMatrixRepository(appContext, false)

    /**
     * Resolved on every call, so the same ViewModel can talk to different repositories over its
     * lifetime.
     */
    private fun activeRepo(): AudioMatrixRepository {
        return AudioMatrixService.activeRepository ?: previewRepo
    }

    val serviceRunning: StateFlow<Boolean> = AudioMatrixService.isServiceRunning()

    private val _micLevel = MutableStateFlow(0f)
    val micLevel: StateFlow<Float> = _micLevel.asStateFlow()

    private val _isTestingMic = MutableStateFlow(false)
    val isTestingMic: StateFlow<Boolean> = _isTestingMic.asStateFlow()

    private var micJob: Job? = null

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val _requiresAdbDialog = MutableStateFlow(false)
    val requiresAdbDialog: StateFlow<Boolean> = _requiresAdbDialog.asStateFlow()

    init {
        // Only the repository active at construction is told to observe devices here.
        activeRepo().startObservingDevices()
    }

    /**
     * These are getters, not stored values: each read resolves the repository again, so a
     * collector should read them again after the service state changes.
     */
    val outputDevices get() = activeRepo().outputDevices
    val inputDevices get() = activeRepo().inputDevices
    val lockedOutput get() = activeRepo().lockedOutput
    val lockedInput get() = activeRepo().lockedInput
    val activeMode get() = activeRepo().activeMode
    val lastRoutingError get() = activeRepo().lastRoutingError
    val capabilities get() = activeRepo().bridge.capabilities
    val profiles get() = activeRepo().profileManager.profiles
    val activeProfile get() = activeRepo().profileManager.activeProfile
    val rules get() = activeRepo().automationEngine.rules
    val events get() = activeRepo().eventLog.events

    /**
     * Preferences are re-read before devices; the 300 ms delay keeps isRefreshing true for at
     * least that long after both refresh calls return.
     */
    fun refresh() {
        viewModelScope.launch {
            _isRefreshing.value = true
            activeRepo().refreshPreferences()
            activeRepo().refreshDevices()
            delay(300)
            _isRefreshing.value = false
        }
    }

    fun selectOutput(deviceId: Int?) {
        // The service starts if any lock would remain, e.g. selectOutput(null) while an input is
        // locked still starts it; clearing the last lock passes false and never stops the service.
        ensureServiceIfCustom(deviceId != null || lockedInput.value != null)
        activeRepo().selectOutputDevice(deviceId)
    }

    fun selectInput(deviceId: Int?) {
        ensureServiceIfCustom(deviceId != null || lockedOutput.value != null)
        activeRepo().selectInputDevice(deviceId)
    }

    fun setMode(mode: RoutingMode) {
        // Capabilities are re-queried on every mode change; ADVANCED without ADB media routing
        // raises the dialog flag and leaves the mode unchanged, while STANDARD always goes
        // through.
        val freshCaps = activeRepo().bridge.refreshCapabilities()
        if (mode == RoutingMode.ADVANCED && !freshCaps.supportsAdbMediaRouting) {
            _requiresAdbDialog.value = true
        } else {
            activeRepo().setMode(mode)
        }
    }

    fun dismissAdbDialog() {
        _requiresAdbDialog.value = false
    }

    fun renameDevice(device: AudioDevice, newName: String) {
        activeRepo().setDeviceAlias(device, newName)
    }

    fun applyProfile(profile: AudioProfile) {
        // A profile always counts as custom, so applying one always ensures the service is
        // running.
        ensureServiceIfCustom(true)
        activeRepo().applyProfile(profile)
    }

    fun resetToDefault() {
        activeRepo().resetToSystemDefault()
        // The preview repository re-reads the cleared locks, so the screen shows them once the
        // service and its repository are gone.
        previewRepo.refreshDevices()
        // The service is stopped only after its own repository has cleared the locks.
        if (AudioMatrixService.isServiceRunning().value) {
            AudioMatrixService.stop(appContext)
        }
    }

    fun addAutomationRule(trigger: AutomationTrigger, profileId: String) {
        activeRepo().automationEngine.addRule(trigger, profileId)
    }

    fun removeAutomationRule(id: String) {
        activeRepo().automationEngine.removeRule(id)
    }

    fun toggleAutomationRule(id: String, enabled: Boolean) {
        activeRepo().automationEngine.toggleRule(id, enabled)
    }

    fun clearEvents() {
        activeRepo().eventLog.clear()
    }

    /**
     * Only ever starts the service, never stops it; a false argument or an already running service
     * does nothing.
     */
    private fun ensureServiceIfCustom(custom: Boolean) {
        if (custom && !AudioMatrixService.isServiceRunning().value) {
            AudioMatrixService.start(appContext)
        }
    }

    fun hasRecordPermission(): Boolean =
        ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED

    fun toggleMicTest() {
        if (_isTestingMic.value) {
            stopMicTest()
        } else {
            // Without RECORD_AUDIO the call returns silently and no state changes.
            if (!hasRecordPermission()) return
            _isTestingMic.value = true
            micJob = viewModelScope.launch(Dispatchers.IO) {
                val sampleRate = 16000
                val channelConfig = AudioFormat.CHANNEL_IN_MONO
                val audioFormat = AudioFormat.ENCODING_PCM_16BIT
                // getMinBufferSize returns a negative error code on unsupported parameters, which
                // coerceAtLeast turns into 1024 bytes.
                val minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
                val bufferSize = minBufSize.coerceAtLeast(1024)

                var audioRecord: AudioRecord? = null
                try {
                    audioRecord = AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        sampleRate,
                        channelConfig,
                        audioFormat,
                        bufferSize
                    )
                    // The test records from the locked input when the repository can map it to a
                    // platform device, otherwise from the default mic.
                    lockedInput.value?.let { locked ->
                        activeRepo().findAudioDeviceInfo(locked)?.let { info ->
                            audioRecord.setPreferredDevice(info)
                        }
                    }

                    // If the recorder failed to initialize, the loop is skipped and the finally
                    // block resets the state at once.
                    if (audioRecord.state == AudioRecord.STATE_INITIALIZED) {
                        audioRecord.startRecording()
                        // Sized in 16-bit samples: e.g. a 1280-byte buffer holds 640 shorts.
                        val buffer = ShortArray(bufferSize / 2)
                        // isActive is checked only between reads, so cancellation takes effect
                        // once the current read returns.
                        while (isActive) {
                            val read = audioRecord.read(buffer, 0, buffer.size)
                            if (read > 0) {
                                // Root mean square of the samples read: a frame of constant ±4500
                                // gives 4500, which dividing by 9000 maps to 0.5; any value of
                                // 9000 or more saturates at 1.0.
                                var sum = 0.0
                                for (i in 0 until read) {
                                    sum += buffer[i].toDouble() * buffer[i].toDouble()
                                }
                                val amplitude = sqrt(sum / read)
                                // Scale amplitude to [0f, 1f]
                                val normalizedLevel = (amplitude / 9000.0).toFloat().coerceIn(0f, 1f)
                                _micLevel.value = normalizedLevel
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Ignore recording failure
                } finally {
                    // Each call is wrapped separately, so a failing stop still lets release run.
                    runCatching { audioRecord?.stop() }
                    runCatching { audioRecord?.release() }
                    // Runs on cancellation too, so the UI state is reset however the loop ends,
                    // unless a newer test is running: a job stopped while blocked in read may
                    // only get here after the next test has started.
                    if (micJob.let { it == null || it === coroutineContext[Job] || !it.isActive }) {
                        _micLevel.value = 0f
                        _isTestingMic.value = false
                    }
                }
            }
        }
    }

    fun stopMicTest() {
        micJob?.cancel()
        // With the reference cleared, the cancelled job's finally block still resets state, unless
        // a newer test has set micJob in the meantime.
        micJob = null
        _micLevel.value = 0f
        // State is reset here at once instead of waiting for the cancelled job to finish its
        // blocking read.
        _isTestingMic.value = false
    }

    override fun onCleared() {
        // Cancels any running mic test before the scope goes away.
        stopMicTest()
        // The preview repository is destroyed whether or not a service repository is active now:
        // it may have started observing devices at init, before the service ran.
        previewRepo.destroy()
        super.onCleared()
    }
}
