/*
 * Lists the phone's audio inputs and outputs, lets the user pin one of each as the default, and
 * steers the platform toward those pins while enforcement is on. refreshDevices is the hub: it
 * reads the platform lists, maps and merges entries, matches them against the pinned id and key in
 * SharedPreferences, and publishes the result through StateFlows. Locking, unlocking, aliasing and
 * the device callbacks all call it. STANDARD mode routes through the communication-device API, or
 * speakerphone and SCO flags before Android S. ADVANCED mode hands the pin to the bridge on an IO
 * coroutine, then also applies the standard path. destroy must come last because it cancels the
 * coroutine scope.
 */
package com.zenvolix.host.features.audio

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds all routing state for one context. restoreFromPrefs decides whether pins saved by an
 * earlier run survive construction.
 */
class AudioMatrixRepository(
    private val context: Context,
    restoreFromPrefs: Boolean = false
) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Holds the pinned ids, pinned keys and routing mode. Aliases live in a separate preferences
     * file returned by getAliasPrefs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * With SupervisorJob, a failing bridge coroutine does not cancel the scope or its sibling
     * coroutines. Bridge calls run on the IO dispatcher.
     */
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val bridge: AudioBridge = AudioBridge(context)
    val eventLog: AudioEventLog = AudioEventLog(context)
    val profileManager: AudioProfileManager = AudioProfileManager(context)
    /**
     * The device callback passes this repository into the engine along with each connect or
     * disconnect trigger.
     */
    val automationEngine: AudioAutomationEngine = AudioAutomationEngine(profileManager, context)

    companion object {
        private const val TAG = "AudioMatrix"
        private const val PREFS_NAME = "studio_audio_matrix_prefs"
        private const val KEY_LOCKED_INPUT_ID = "locked_input_id"
        private const val KEY_LOCKED_OUTPUT_ID = "locked_output_id"
        private const val KEY_LOCKED_INPUT_KEY = "locked_input_key"
        private const val KEY_LOCKED_OUTPUT_KEY = "locked_output_key"
        private const val KEY_ROUTING_MODE = "routing_mode"
    }

    private val _inputDevices = MutableStateFlow<List<AudioDevice>>(emptyList())
    val inputDevices: StateFlow<List<AudioDevice>> = _inputDevices.asStateFlow()

    private val _outputDevices = MutableStateFlow<List<AudioDevice>>(emptyList())
    val outputDevices: StateFlow<List<AudioDevice>> = _outputDevices.asStateFlow()

    private val _lockedInput = MutableStateFlow<AudioDevice?>(null)
    val lockedInput: StateFlow<AudioDevice?> = _lockedInput.asStateFlow()

    private val _lockedOutput = MutableStateFlow<AudioDevice?>(null)
    val lockedOutput: StateFlow<AudioDevice?> = _lockedOutput.asStateFlow()

    /**
     * Holds the name of a pinned device that is not present right now, taken from the third field
     * of its saved key. It is null whenever the pin matches or nothing is pinned.
     */
    private val _pendingInputName = MutableStateFlow<String?>(null)
    val pendingInputName: StateFlow<String?> = _pendingInputName.asStateFlow()

    private val _pendingOutputName = MutableStateFlow<String?>(null)
    val pendingOutputName: StateFlow<String?> = _pendingOutputName.asStateFlow()

    /**
     * refreshDevices resets this to the locked device, and each successful enforcement sets it
     * again.
     */
    private val _currentInput = MutableStateFlow<AudioDevice?>(null)
    val currentInput: StateFlow<AudioDevice?> = _currentInput.asStateFlow()

    private val _currentOutput = MutableStateFlow<AudioDevice?>(null)
    val currentOutput: StateFlow<AudioDevice?> = _currentOutput.asStateFlow()

    private val _activeMode = MutableStateFlow(RoutingMode.STANDARD)
    val activeMode: StateFlow<RoutingMode> = _activeMode.asStateFlow()

    /**
     * While true, startObservingDevices and stopObservingDevices leave the device callback alone,
     * because enforcement owns its registration.
     */
    private val _isEnforcing = MutableStateFlow(false)
    val isEnforcing: StateFlow<Boolean> = _isEnforcing.asStateFlow()

    /**
     * The recording callback keeps this current. It gates standard input routing and decides
     * whether unlocking may drop the audio mode to MODE_NORMAL.
     */
    private val _hasActiveCapture = MutableStateFlow(false)
    val hasActiveCapture: StateFlow<Boolean> = _hasActiveCapture.asStateFlow()

    /**
     * Holds the bridge's stderr from the last failed ADVANCED call. A lock, a mode change or a
     * later successful bridge call clears it.
     */
    private val _lastRoutingError = MutableStateFlow<String?>(null)
    val lastRoutingError: StateFlow<String?> = _lastRoutingError.asStateFlow()

    /**
     * Guards against registering deviceCallback twice. Observing and enforcement share this flag.
     */
    private var isObservingDevices = false

    /**
     * Invoked after every refreshDevices call, at the end of unlockDevice and at the end of
     * setMode.
     */
    var onRoutingStateChanged: (() -> Unit)? = null

    init {
        // A fresh instance starts unpinned unless told to restore or the service is already
        // running. Only the pins are removed; the saved routing mode is kept.
        if (!restoreFromPrefs && !AudioMatrixService.isServiceRunning().value) {
            prefs.edit().remove(KEY_LOCKED_INPUT_ID).remove(KEY_LOCKED_OUTPUT_ID)
                .remove(KEY_LOCKED_INPUT_KEY).remove(KEY_LOCKED_OUTPUT_KEY).apply()
        }
        refreshPreferences()
        refreshDevices()
    }

    /**
     * Chooses the routing mode from the saved value and the bridge's capabilities, without writing
     * anything back. A saved "ADVANCED" with no advanced support gives STANDARD. An unparseable
     * string makes valueOf throw, and runCatching turns that into STANDARD. With nothing saved,
     * the mode is ADVANCED whenever it is available.
     */
    fun refreshPreferences() {
        bridge.refreshCapabilities()
        val savedMode = prefs.getString(KEY_ROUTING_MODE, null)
        val mode = if (savedMode != null) {
            runCatching {
                val parsed = RoutingMode.valueOf(savedMode)
                if (parsed == RoutingMode.ADVANCED && !bridge.isAdvancedModeAvailable()) RoutingMode.STANDARD else parsed
            }.getOrDefault(RoutingMode.STANDARD)
        } else {
            if (bridge.isAdvancedModeAvailable()) RoutingMode.ADVANCED else RoutingMode.STANDARD
        }
        _activeMode.value = mode
    }

    /**
     * Registers the callback only when neither observing nor enforcement has done so already. The
     * device list is refreshed on every call.
     */
    fun startObservingDevices() {
        if (!isObservingDevices && !_isEnforcing.value) {
            audioManager.registerAudioDeviceCallback(deviceCallback, null)
            isObservingDevices = true
        }
        refreshDevices()
    }

    fun stopObservingDevices() {
        if (isObservingDevices && !_isEnforcing.value) {
            // runCatching absorbs a failure from unregistering the callback.
            runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
            isObservingDevices = false
        }
    }

    /**
     * Rebuilds both published device lists and works out which entries are pinned or still
     * pending. It also writes back a changed platform id for a pin that was matched by key or by
     * alternative id.
     */
    fun refreshDevices() {
        bridge.refreshCapabilities()
        
        // -1 marks "no saved id", which findMatchingDevice skips.
        val savedInputId = prefs.getInt(KEY_LOCKED_INPUT_ID, -1)
        val savedOutputId = prefs.getInt(KEY_LOCKED_OUTPUT_ID, -1)
        val savedInputKey = prefs.getString(KEY_LOCKED_INPUT_KEY, null)
        val savedOutputKey = prefs.getString(KEY_LOCKED_OUTPUT_KEY, null)

        // Only types that mapDeviceType recognises are listed; everything mapped to UNKNOWN is
        // dropped.
        val inputs = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .map { mapToAudioDevice(it) }
            .filter { it.type != AudioDeviceType.UNKNOWN }

        val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .map { mapToAudioDevice(it) }
            .filter { it.type != AudioDeviceType.UNKNOWN }
            
        // Merging comes before matching, so a saved id that now belongs to a merged member still
        // matches through alternativeIds.
        val deduplicatedInputs = groupAndDeduplicate(inputs)
        val deduplicatedOutputs = groupAndDeduplicate(outputs)

        val matchedInput = findMatchingDevice(deduplicatedInputs, savedInputId, savedInputKey)
        val matchedOutput = findMatchingDevice(deduplicatedOutputs, savedOutputId, savedOutputKey)

        // Platform ids can change when a device reconnects. When the match came from the key or an
        // alternative id, the new primary id and the current stableKey are saved. Example: saved
        // id 12, and the device returns as id 31 with the same key; prefs now hold 31, so the next
        // refresh matches on id directly.
        if (matchedInput != null && matchedInput.id != savedInputId) {
            prefs.edit().putInt(KEY_LOCKED_INPUT_ID, matchedInput.id).putString(KEY_LOCKED_INPUT_KEY, matchedInput.stableKey).apply()
        }
        if (matchedOutput != null && matchedOutput.id != savedOutputId) {
            prefs.edit().putInt(KEY_LOCKED_OUTPUT_ID, matchedOutput.id).putString(KEY_LOCKED_OUTPUT_KEY, matchedOutput.stableKey).apply()
        }

        // isLocked is recomputed from the match alone. When nothing matches, every entry is
        // unlocked.
        _inputDevices.value = deduplicatedInputs.map { it.copy(isLocked = matchedInput?.id == it.id) }
        _outputDevices.value = deduplicatedOutputs.map { it.copy(isLocked = matchedOutput?.id == it.id) }

        _lockedInput.value = _inputDevices.value.firstOrNull { it.isLocked }
        _lockedOutput.value = _outputDevices.value.firstOrNull { it.isLocked }
        
        // Update pending names
        _pendingInputName.value = if (matchedInput == null && !savedInputKey.isNullOrBlank()) {
            savedInputKey.split("|").getOrNull(2)?.takeIf { it.isNotBlank() }
        } else null

        _pendingOutputName.value = if (matchedOutput == null && !savedOutputKey.isNullOrBlank()) {
            savedOutputKey.split("|").getOrNull(2)?.takeIf { it.isNotBlank() }
        } else null
        
        // Current devices mirror the pins until an enforcement call confirms a route.
        _currentInput.value = _lockedInput.value
        _currentOutput.value = _lockedOutput.value
        
        onRoutingStateChanged?.invoke()
    }

    /**
     * Tries matches from strictest to loosest: id or alternative id, exact stableKey, type plus
     * address, type plus name, and finally the only device of the saved type. Example: key
     * "USB_MIC||Rode" with no id match skips the blank address and matches a USB_MIC entry named
     * "Rode". The key is read as type, address and name separated by "|".
     */
    private fun findMatchingDevice(devices: List<AudioDevice>, savedId: Int, savedKey: String?): AudioDevice? {
        if (savedId != -1) {
            devices.find { it.id == savedId || savedId in it.alternativeIds }?.let { return it }
        }
        if (savedKey.isNullOrBlank()) return null

        devices.find { it.stableKey == savedKey }?.let { return it }

        // limit = 3 keeps any "|" inside the name within the third part.
        val parts = savedKey.split("|", limit = 3)
        val savedType = parts.getOrNull(0).orEmpty()
        val savedAddress = parts.getOrNull(1).orEmpty()
        val savedName = parts.getOrNull(2).orEmpty()

        if (savedAddress.isNotBlank()) {
            devices.find { it.type.name == savedType && it.address == savedAddress }?.let { return it }
        }
        if (savedName.isNotBlank()) {
            devices.find { it.type.name == savedType && it.name == savedName }?.let { return it }
        }

        // Only use type-only fallback if there's exactly one device of this type
        val sameTypeDevices = devices.filter { it.type.name == savedType }
        // With two devices of the saved type and no stronger match, the result is null rather than
        // a guess.
        if (sameTypeDevices.size == 1) return sameTypeDevices.first()
        
        return null
    }

    /**
     * Groups entries by address, and each group keeps its first-appearance order. Blank-address
     * entries and single-member groups pass through unchanged. A larger group collapses into its
     * first member, with every member's id in alternativeIds. Example: an A2DP output with id 5
     * and an SCO output with id 7 sharing one address become a single BLUETOOTH_AUDIO entry with
     * id 5 and alternativeIds [5, 7].
     */
    private fun groupAndDeduplicate(devices: List<AudioDevice>): List<AudioDevice> {
        val result = mutableListOf<AudioDevice>()
        val groupedByAddress = devices.groupBy { it.address }

        for ((address, group) in groupedByAddress) {
            if (address.isBlank() || group.size == 1) {
                result.addAll(group)
            } else {
                val primary = group.first()
                val allIds = group.map { it.id }
                // Entries built by mapToAudioDevice are unlocked, so inside refreshDevices this is
                // false, and the real flag is set after matching.
                val isLocked = group.any { it.isLocked }
                val hasBluetooth = group.any { d: AudioDevice -> d.connectionType == ConnectionType.BLUETOOTH }
                
                val mergedType = if (hasBluetooth) {
                    if (primary.category == AudioDeviceCategory.INPUT) AudioDeviceType.BLUETOOTH_MIC 
                    else AudioDeviceType.BLUETOOTH_AUDIO
                } else {
                    primary.type
                }
                
                // Pick the best name
                val bestName = group.map { it.name }.firstOrNull { it.isNotBlank() && it != mergedType.friendlyName }
                    ?: primary.name

                // rawType is taken from a Bluetooth-typed member when the group has one.
                val btDevice = group.find { it.type == AudioDeviceType.BLUETOOTH_AUDIO || it.type == AudioDeviceType.BLUETOOTH_MIC }

                result.add(primary.copy(
                    name = bestName,
                    type = mergedType,
                    isLocked = isLocked,
                    alternativeIds = allIds,
                    rawType = btDevice?.rawType ?: primary.rawType
                ))
            }
        }
        return result
    }

    private fun getAliasPrefs() = context.getSharedPreferences("audio_device_aliases", Context.MODE_PRIVATE)

    /**
     * A blank or whitespace alias removes the stored alias. If the device has disconnected, its
     * published stableKey is the fallback key. The refresh publishes the new name.
     */
    fun setDeviceAlias(device: AudioDevice, alias: String) {
        val trimmed = alias.trim()
        val prefs = getAliasPrefs()
        // Aliases are keyed by the device's own name, but a renamed device comes back from the list
        // under its alias ("Desk Buds" for "Pixel Buds"), so the key is taken from its platform entry.
        val key = findAudioDeviceInfo(device)?.let { mapToAudioDevice(it, withAlias = false).stableKey } ?: device.stableKey
        if (trimmed.isEmpty()) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(key, trimmed).apply()
        }
        refreshDevices()
    }

    /**
     * isSource decides the category. Address is read only on API 28 and up, so older devices get a
     * blank address and are never merged or matched by address. withAlias = false returns the
     * platform name, which setDeviceAlias needs for its key.
     */
    private fun mapToAudioDevice(info: AudioDeviceInfo, withAlias: Boolean = true): AudioDevice {
        val isInput = info.isSource
        val category = if (isInput) AudioDeviceCategory.INPUT else AudioDeviceCategory.OUTPUT
        val type = mapDeviceType(info.type, category)
        val connectionType = mapConnectionType(info.type)
        
        val rawProductName = info.productName?.toString()?.trim().orEmpty()
        // Replace generic/placeholder names with friendly ones
        val name = normalizeDeviceName(rawProductName, type, category)
        val address = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.address else ""

        val device = AudioDevice(
            id = info.id,
            name = name,
            type = type,
            category = category,
            connectionType = connectionType,
            isConnected = true,
            isLocked = false,
            address = address,
            rawType = info.type
        )
        
        // Apply custom alias if present
        val customAlias = getAliasPrefs().getString(device.stableKey, null)?.takeIf { it.isNotBlank() }
        return if (withAlias && customAlias != null) device.copy(name = customAlias) else device
    }

    /**
     * Replaces names that carry no identity with readable ones. A real product name is returned
     * with its original case. Example: "H2W" on an input gives "Wired Earphones Mic". An empty
     * name, or one equal to the phone's model or device name, gives the type's friendlyName.
     */
    private fun normalizeDeviceName(rawProductName: String, type: AudioDeviceType, category: AudioDeviceCategory): String {
        val cleanName = rawProductName.lowercase().trim()
        
        // Define placeholders explicitly
        val placeholders = listOf("0", "h2w", "headset", "headphones", "usb_audio", "built-in")
        
        val isPlaceholder = cleanName.isEmpty() || 
                            placeholders.contains(cleanName) || 
                            cleanName == Build.MODEL.lowercase() || 
                            cleanName == Build.DEVICE.lowercase()

        return if (isPlaceholder) {
            when {
                cleanName == "h2w" && category == AudioDeviceCategory.INPUT -> "Wired Earphones Mic"
                cleanName == "h2w" -> "Wired Earphones"
                else -> type.friendlyName
            }
        } else {
            rawProductName
        }
    }

    /**
     * BLE types exist only from Android S, so they are checked first behind a version gate. A BLE
     * speaker and A2DP always map to BLUETOOTH_AUDIO, whatever the category. Anything unlisted
     * becomes UNKNOWN, and refreshDevices filters that out.
     */
    private fun mapDeviceType(type: Int, category: AudioDeviceCategory): AudioDeviceType {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (type) {
                AudioDeviceInfo.TYPE_BLE_HEADSET -> {
                    return if (category == AudioDeviceCategory.INPUT) AudioDeviceType.BLUETOOTH_MIC else AudioDeviceType.BLUETOOTH_AUDIO
                }
                AudioDeviceInfo.TYPE_BLE_SPEAKER -> return AudioDeviceType.BLUETOOTH_AUDIO
            }
        }
        
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDeviceType.EARPIECE
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDeviceType.SPEAKER
            AudioDeviceInfo.TYPE_BUILTIN_MIC -> AudioDeviceType.PHONE_MIC
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> AudioDeviceType.WIRED_HEADPHONES
            AudioDeviceInfo.TYPE_WIRED_HEADSET -> if (category == AudioDeviceCategory.INPUT) AudioDeviceType.WIRED_MIC else AudioDeviceType.WIRED_HEADSET
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> if (category == AudioDeviceCategory.INPUT) AudioDeviceType.BLUETOOTH_MIC else AudioDeviceType.BLUETOOTH_AUDIO
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> AudioDeviceType.BLUETOOTH_AUDIO
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> {
                if (category == AudioDeviceCategory.INPUT) AudioDeviceType.USB_MIC else AudioDeviceType.USB_AUDIO
            }
            AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC, AudioDeviceInfo.TYPE_HDMI_EARC -> AudioDeviceType.HDMI_AUDIO
            else -> AudioDeviceType.UNKNOWN
        }
    }

    /**
     * Follows the same type groups as mapDeviceType, with BLE types under the same version gate.
     * This value selects the automation trigger in the device callback.
     */
    private fun mapConnectionType(type: Int): ConnectionType {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            when (type) {
                AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER -> return ConnectionType.BLUETOOTH
            }
        }
        
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_MIC -> ConnectionType.BUILTIN
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> ConnectionType.WIRED
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> ConnectionType.BLUETOOTH
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY -> ConnectionType.USB
            AudioDeviceInfo.TYPE_HDMI, AudioDeviceInfo.TYPE_HDMI_ARC, AudioDeviceInfo.TYPE_HDMI_EARC -> ConnectionType.HDMI
            else -> ConnectionType.UNKNOWN
        }
    }

    /**
     * Searches the current platform list of the same category for the primary id or any merged id.
     * Returns null once the device is gone.
     */
    fun findAudioDeviceInfo(device: AudioDevice): AudioDeviceInfo? {
        val flag = if (device.category == AudioDeviceCategory.INPUT)
            AudioManager.GET_DEVICES_INPUTS else AudioManager.GET_DEVICES_OUTPUTS
        val allIds = listOf(device.id) + device.alternativeIds
        return audioManager.getDevices(flag).firstOrNull { it.id in allIds }
    }

    /**
     * Pins by id from the published list. An id that is not in the list is still saved, with an
     * empty key. The refresh runs before enforcement so the locked flows already hold the new pin
     * when the routing code reads them.
     */
    fun lockDevice(deviceId: Int, category: AudioDeviceCategory) {
        val device = when (category) {
            AudioDeviceCategory.INPUT -> _inputDevices.value.firstOrNull { it.id == deviceId }
            AudioDeviceCategory.OUTPUT -> _outputDevices.value.firstOrNull { it.id == deviceId }
        }
        when (category) {
            AudioDeviceCategory.INPUT -> prefs.edit()
                .putInt(KEY_LOCKED_INPUT_ID, deviceId)
                .putString(KEY_LOCKED_INPUT_KEY, device?.stableKey.orEmpty())
                .apply()
            AudioDeviceCategory.OUTPUT -> prefs.edit()
                .putInt(KEY_LOCKED_OUTPUT_ID, deviceId)
                .putString(KEY_LOCKED_OUTPUT_KEY, device?.stableKey.orEmpty())
                .apply()
        }
        
        _lastRoutingError.value = null
        eventLog.log(AudioEventType.ROUTING_LOCKED, "${device?.name ?: "Device"} set as default ${category.name.lowercase()}", device?.name)
        refreshDevices()
        
        if (_isEnforcing.value) {
            when (category) {
                AudioDeviceCategory.INPUT -> enforceInputRouting()
                AudioDeviceCategory.OUTPUT -> enforceOutputRouting()
            }
        }
    }

    fun selectOutputDevice(deviceId: Int?) {
        // null means "follow the system" and clears the pin.
        if (deviceId == null) unlockDevice(AudioDeviceCategory.OUTPUT)
        else lockDevice(deviceId, AudioDeviceCategory.OUTPUT)
    }

    fun selectInputDevice(deviceId: Int?) {
        if (deviceId == null) unlockDevice(AudioDeviceCategory.INPUT)
        else lockDevice(deviceId, AudioDeviceCategory.INPUT)
    }

    /**
     * Output is unlocked first, then input. Each unlock logs, refreshes and may re-enforce the
     * other category.
     */
    fun resetToSystemDefault() {
        unlockDevice(AudioDeviceCategory.OUTPUT)
        unlockDevice(AudioDeviceCategory.INPUT)
        _lastRoutingError.value = null
    }

    /**
     * Pending names count too, so a pinned device that is disconnected still reports custom
     * routing.
     */
    fun isUsingCustomRouting(): Boolean {
        return _lockedInput.value != null || _lockedOutput.value != null ||
               _pendingInputName.value != null || _pendingOutputName.value != null
    }

    fun unlockDevice(category: AudioDeviceCategory) {
        // Captured before clearing so the log can name the device that was released.
        val previousDevice = when(category) {
            AudioDeviceCategory.INPUT -> _lockedInput.value
            AudioDeviceCategory.OUTPUT -> _lockedOutput.value
        }

        when (category) {
            AudioDeviceCategory.INPUT -> {
                prefs.edit().remove(KEY_LOCKED_INPUT_ID).remove(KEY_LOCKED_INPUT_KEY).apply()
                _lockedInput.value = null
                _pendingInputName.value = null
            }
            AudioDeviceCategory.OUTPUT -> {
                prefs.edit().remove(KEY_LOCKED_OUTPUT_ID).remove(KEY_LOCKED_OUTPUT_KEY).apply()
                _lockedOutput.value = null
                _pendingOutputName.value = null
            }
        }
        
        eventLog.log(AudioEventType.ROUTING_UNLOCKED, "${previousDevice?.name ?: "Device"} returned to system default", previousDevice?.name)
        // The refresh recomputes everything from the now-empty keys, so the flows cleared above
        // stay null.
        refreshDevices()

        if (_activeMode.value == RoutingMode.ADVANCED) {
            // Only ADVANCED has bridge state to undo; the clear runs asynchronously on the IO
            // scope.
            repoScope.launch {
                when (category) {
                    AudioDeviceCategory.INPUT -> bridge.clearInput()
                    AudioDeviceCategory.OUTPUT -> bridge.clearOutput()
                }
            }
        }

        // Release system focus immediately
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        }
        // During a capture the current mode is kept, so an ongoing call or recording is not
        // switched away from communication mode.
        if (!_hasActiveCapture.value) {
            audioManager.setMode(AudioManager.MODE_NORMAL)
        }

        if (_isEnforcing.value) {
            // Clearing the communication device also drops the other category's route. Unlocking
            // input therefore re-applies a pinned output, and unlocking output re-applies a pinned
            // input, but only during a capture.
            if (category == AudioDeviceCategory.INPUT && _lockedOutput.value != null) {
                enforceOutputRouting()
            } else if (category == AudioDeviceCategory.OUTPUT && _lockedInput.value != null && _hasActiveCapture.value) {
                enforceInputRouting()
            }
        }
        onRoutingStateChanged?.invoke()
    }

    fun setMode(mode: RoutingMode) {
        // A request for ADVANCED without bridge support is ignored silently, with no log and no
        // state change.
        if (mode == RoutingMode.ADVANCED && !bridge.isAdvancedModeAvailable()) return
        
        val oldMode = _activeMode.value
        
        // Reset force-use states if moving away from ADVANCED
        if (oldMode == RoutingMode.ADVANCED && mode == RoutingMode.STANDARD) {
            // Leaving ADVANCED undoes the bridge's forced routes asynchronously.
            repoScope.launch {
                bridge.resetAllForceUse()
            }
        }

        _activeMode.value = mode
        _lastRoutingError.value = null
        prefs.edit().putString(KEY_ROUTING_MODE, mode.name).apply()
        eventLog.log(AudioEventType.MODE_CHANGED, "Switched to ${mode.label}")
        
        // Both categories are re-applied through the new mode's path.
        if (_isEnforcing.value) {
            enforceOutputRouting()
            enforceInputRouting()
        }
        onRoutingStateChanged?.invoke()
    }

    /**
     * Picks the first listed device of each requested type. A type with no connected device leaves
     * that category's pin untouched. Each lockDevice call refreshes and may enforce on its own.
     */
    fun applyProfile(profile: AudioProfile) {
        profile.outputDeviceType?.let { type ->
            _outputDevices.value.firstOrNull { it.type == type }?.let { lockDevice(it.id, AudioDeviceCategory.OUTPUT) }
        }
        profile.inputDeviceType?.let { type ->
            _inputDevices.value.firstOrNull { it.type == type }?.let { lockDevice(it.id, AudioDeviceCategory.INPUT) }
        }
        profileManager.activateProfile(profile.id)
        eventLog.log(AudioEventType.PROFILE_ACTIVATED, "Profile \"${profile.name}\" activated")
    }

    fun startEnforcement() {
        // Set first so that observing methods called later leave the shared callback registered.
        _isEnforcing.value = true
        if (!isObservingDevices) {
            audioManager.registerAudioDeviceCallback(deviceCallback, null)
            isObservingDevices = true
        }
        audioManager.registerAudioRecordingCallback(recordingCallback, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // playbackCallback is null below Android N, so this registers nothing there.
            playbackCallback?.let { audioManager.registerAudioPlaybackCallback(it, null) }
        }
        eventLog.log(AudioEventType.SERVICE_STARTED, "Routing enforcement started")
        // Output is always applied at start. Input is applied only if a capture is already
        // running, or in ADVANCED with a pinned input, since the bridge path does not need a
        // capture.
        enforceOutputRouting()
        
        val configs = audioManager.getActiveRecordingConfigurations()
        if (configs.isNotEmpty()) {
            _hasActiveCapture.value = true
            enforceInputRouting()
        } else if (_activeMode.value == RoutingMode.ADVANCED && _lockedInput.value != null) {
            enforceInputRouting()
        }
    }

    fun stopEnforcement() {
        // Both flags are cleared before teardown. A capture that is still running is rediscovered
        // only when enforcement restarts.
        _isEnforcing.value = false
        _hasActiveCapture.value = false
        
        if (isObservingDevices) {
            // This also removes a registration made by startObservingDevices, so device
            // observation ends as well.
            runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
            isObservingDevices = false
        }
        runCatching { audioManager.unregisterAudioRecordingCallback(recordingCallback) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            playbackCallback?.let { runCatching { audioManager.unregisterAudioPlaybackCallback(it) } }
        }
        
        // Clean up system focus
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            audioManager.clearCommunicationDevice()
        }
        // Unlike unlockDevice, this resets the mode even during a capture.
        audioManager.setMode(AudioManager.MODE_NORMAL)
        
        if (_activeMode.value == RoutingMode.ADVANCED) {
            // NonCancellable detaches the reset from repoScope, so destroy() cancelling the scope
            // right after this call does not stop it before it reaches the device.
            repoScope.launch(NonCancellable) {
                bridge.resetAllForceUse()
            }
        }
        
        eventLog.log(AudioEventType.SERVICE_STOPPED, "Routing enforcement stopped")
    }

    fun enforceOutputRouting() {
        when (_activeMode.value) {
            RoutingMode.STANDARD -> enforceOutputStandard()
            RoutingMode.ADVANCED -> enforceOutputAdvanced()
        }
    }

    /**
     * Without a pin this returns quietly. When setCommunicationDevice returns false, nothing
     * changes and nothing is logged. Exceptions are logged as ERROR events.
     */
    private fun enforceOutputStandard() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            enforceOutputLegacy(); return
        }
        runCatching {
            val locked = _lockedOutput.value ?: return@runCatching
            val info = resolveCommunicationDevice(locked)
            if (info != null && audioManager.setCommunicationDevice(info)) {
                _currentOutput.value = locked
                eventLog.log(AudioEventType.OUTPUT_CHANGED, "Output routed to ${locked.name}", locked.name)
            }
        }.onFailure { eventLog.log(AudioEventType.ERROR, "Output routing failed: ${it.localizedMessage}") }
    }

    @Suppress("DEPRECATION")
    private fun enforceOutputLegacy() {
        runCatching {
            val locked = _lockedOutput.value ?: return@runCatching
            when (locked.type) {
                AudioDeviceType.SPEAKER -> audioManager.isSpeakerphoneOn = true
                AudioDeviceType.BLUETOOTH_AUDIO -> { audioManager.startBluetoothSco(); audioManager.isBluetoothScoOn = true }
                else -> audioManager.isSpeakerphoneOn = false
            }
            _currentOutput.value = locked
        }
    }

    /**
     * The bridge call runs on the IO scope. The standard path then runs whether the call succeeded
     * or failed, so the communication device follows the pin as well.
     */
    private fun enforceOutputAdvanced() {
        val locked = _lockedOutput.value ?: return
        repoScope.launch {
            val result = bridge.forceOutput(locked)
            if (result.isSuccess) {
                _lastRoutingError.value = null
                _currentOutput.value = locked
                eventLog.log(AudioEventType.OUTPUT_CHANGED, "ADB output routed to ${locked.name}", locked.name)
            } else {
                _lastRoutingError.value = result.stderr
                eventLog.log(AudioEventType.ERROR, "ADB output failed: ${result.stderr}")
            }
            enforceOutputStandard()
        }
    }

    fun enforceInputRouting() {
        when (_activeMode.value) {
            RoutingMode.STANDARD -> enforceInputStandard()
            RoutingMode.ADVANCED -> enforceInputAdvanced()
        }
    }

    /**
     * Standard input routing acts only on Android S and up and only while a capture is running.
     * Exceptions are swallowed without a log entry.
     */
    private fun enforceInputStandard() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !_hasActiveCapture.value) return
        runCatching {
            val locked = _lockedInput.value ?: return@runCatching
            val info = resolveCommunicationDevice(locked)
            if (info != null) {
                // The mode in effect before switching to IN_COMMUNICATION is saved here, once per
                // capture: a second enforcement would otherwise save IN_COMMUNICATION itself.
                // onCaptureSessionsEnded restores it, but only in STANDARD mode.
                if (audioManager.mode != AudioManager.MODE_IN_COMMUNICATION) previousAudioMode = audioManager.mode
                // The mode is switched even when setCommunicationDevice then returns false.
                audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                if (audioManager.setCommunicationDevice(info)) {
                    _currentInput.value = locked
                    eventLog.log(AudioEventType.INPUT_CHANGED, "Input routed to ${locked.name}", locked.name)
                }
            }
        }
    }

    /**
     * Mirrors enforceOutputAdvanced. The standard follow-up runs only during a capture.
     */
    private fun enforceInputAdvanced() {
        val locked = _lockedInput.value ?: return
        repoScope.launch {
            val result = bridge.forceInput(locked)
            if (result.isSuccess) {
                _lastRoutingError.value = null
                _currentInput.value = locked
                eventLog.log(AudioEventType.INPUT_CHANGED, "ADB input routed to ${locked.name}", locked.name)
            } else {
                _lastRoutingError.value = result.stderr
                eventLog.log(AudioEventType.ERROR, "ADB input failed: ${result.stderr}")
            }
            if (_hasActiveCapture.value) enforceInputStandard()
        }
    }

    /**
     * Maps a pin to an entry the communication API accepts: by id or merged id, then by address,
     * then by type. Example: a PHONE_MIC pin with no id or address hit resolves to the earpiece,
     * or to the speaker when there is no earpiece. Returns null below Android S or when nothing
     * fits.
     */
    private fun resolveCommunicationDevice(device: AudioDevice): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
        val availableDevices = audioManager.availableCommunicationDevices
        
        // Try matching by ID or alternatives
        val allIds = listOf(device.id) + device.alternativeIds
        availableDevices.find { it.id in allIds }?.let { return it }
        
        // Fallback: match by address if present
        if (device.address.isNotBlank()) {
            availableDevices.find { it.address == device.address }?.let { return it }
        }
        
        return when (device.type) {
            AudioDeviceType.EARPIECE, AudioDeviceType.PHONE_MIC -> availableDevices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
                ?: availableDevices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            AudioDeviceType.SPEAKER -> availableDevices.find { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            AudioDeviceType.WIRED_HEADPHONES, AudioDeviceType.WIRED_HEADSET, AudioDeviceType.WIRED_MIC ->
                availableDevices.find { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES }
            AudioDeviceType.BLUETOOTH_AUDIO -> availableDevices.find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
            AudioDeviceType.BLUETOOTH_MIC -> availableDevices.find { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || it.type == AudioDeviceInfo.TYPE_BLE_HEADSET }
            AudioDeviceType.USB_MIC, AudioDeviceType.USB_AUDIO ->
                availableDevices.find { it.type == AudioDeviceInfo.TYPE_USB_HEADSET || it.type == AudioDeviceInfo.TYPE_USB_DEVICE }
            else -> null
        }
    }

    /**
     * Written by enforceInputStandard and restored by onCaptureSessionsEnded.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL

    /**
     * The platform also invokes onAudioDevicesAdded with the devices already present when the
     * callback is registered. Registering therefore logs those devices as connected and may fire
     * automation triggers.
     */
    val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            // Refreshing first means pins and pending names are resolved before automation rules
            // or enforcement act.
            refreshDevices()
            addedDevices.forEach { info ->
                val device = mapToAudioDevice(info)
                if (device.type != AudioDeviceType.UNKNOWN) {
                    eventLog.log(AudioEventType.DEVICE_CONNECTED, "${device.name} connected", device.name)
                    // Trigger automation rules
                    val trigger = when (device.connectionType) {
                        ConnectionType.BLUETOOTH -> AutomationTrigger.BLUETOOTH_CONNECTED
                        ConnectionType.USB -> AutomationTrigger.USB_CONNECTED
                        ConnectionType.WIRED -> AutomationTrigger.HEADPHONES_CONNECTED
                        else -> null
                    }
                    if (trigger != null) {
                        automationEngine.onDeviceEvent(trigger, this@AudioMatrixRepository)
                    }
                }
            }
            if (_isEnforcing.value) {
                enforceOutputRouting()
                if (_hasActiveCapture.value) enforceInputRouting()
            }
        }

        // Removed entries are mapped from the info objects passed in, not from the current list,
        // and are logged before the refresh drops them. Only output is re-applied after a removal.
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            removedDevices.forEach { info ->
                val device = mapToAudioDevice(info)
                if (device.type != AudioDeviceType.UNKNOWN) {
                    eventLog.log(AudioEventType.DEVICE_DISCONNECTED, "${device.name} disconnected", device.name)
                    // Trigger automation rules
                    val trigger = when (device.connectionType) {
                        ConnectionType.BLUETOOTH -> AutomationTrigger.BLUETOOTH_DISCONNECTED
                        ConnectionType.USB -> AutomationTrigger.USB_DISCONNECTED
                        ConnectionType.WIRED -> AutomationTrigger.HEADPHONES_DISCONNECTED
                        else -> null
                    }
                    if (trigger != null) {
                        automationEngine.onDeviceEvent(trigger, this@AudioMatrixRepository)
                    }
                }
            }
            refreshDevices()
            if (_isEnforcing.value) enforceOutputRouting()
        }
    }

    /**
     * Reacts only to transitions between "no capture" and "some capture", so sessions starting or
     * ending while another one runs fire nothing. hasActiveCapture is updated even when
     * enforcement is off.
     */
    val recordingCallback = object : android.media.AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            super.onRecordingConfigChanged(configs)
            val prevCapture = _hasActiveCapture.value
            val nowCapture = configs.isNotEmpty()
            _hasActiveCapture.value = nowCapture
            
            if (!_isEnforcing.value) return

            if (nowCapture && !prevCapture) {
                eventLog.log(AudioEventType.CAPTURE_STARTED, "Audio capture session started")
                enforceInputRouting()
            } else if (!nowCapture && prevCapture) {
                eventLog.log(AudioEventType.CAPTURE_ENDED, "Audio capture session ended")
                onCaptureSessionsEnded()
            }
        }
    }

    /**
     * Any change in playback re-applies the output pin while enforcing. Below Android N there is
     * no callback.
     */
    private val playbackCallback = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
                super.onPlaybackConfigChanged(configs)
                if (_isEnforcing.value) enforceOutputRouting()
            }
        }
    } else null

    /**
     * Only STANDARD restores the saved mode and re-applies output. ADVANCED leaves the audio mode
     * as it is.
     */
    private fun onCaptureSessionsEnded() {
        runCatching {
            if (_activeMode.value == RoutingMode.STANDARD) {
                audioManager.mode = previousAudioMode
                enforceOutputRouting()
            }
        }
    }

    /**
     * Runs whether or not enforcement is on.
     */
    fun onNoisyEvent() {
        refreshDevices()
        enforceOutputRouting()
    }

    fun onBluetoothScoEvent(state: Int) {
        refreshDevices()
        enforceOutputRouting()
        // Input is re-applied during a capture, or in ADVANCED, where the bridge does not need a
        // capture.
        if (_hasActiveCapture.value || _activeMode.value == RoutingMode.ADVANCED) {
            enforceInputRouting()
        }
    }

    /**
     * Refreshes always. Routing is re-applied only while enforcing, and input only in ADVANCED.
     */
    fun onHeadsetPlugEvent(plugged: Boolean) {
        refreshDevices()
        if (_isEnforcing.value) {
            enforceOutputRouting()
            if (_activeMode.value == RoutingMode.ADVANCED) enforceInputRouting()
        }
    }

    fun destroy() {
        // While enforcing, stopObservingDevices leaves the callback in place, and stopEnforcement
        // removes it. The scopes are cancelled last; the async force-use reset that
        // stopEnforcement launches is not tied to repoScope, so it still runs.
        stopObservingDevices()
        if (_isEnforcing.value) stopEnforcement()
        repoScope.cancel()
        bridge.destroy()
        Log.d(TAG, "AudioMatrixRepository destroyed")
    }
}
