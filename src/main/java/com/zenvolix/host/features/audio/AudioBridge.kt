package com.zenvolix.host.features.audio

import android.content.Context
import android.os.Build
import com.zenvolix.host.core.adb.AdbConnectionState
import com.zenvolix.host.core.adb.AdbEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks the advanced audio routing capabilities and issues routing commands
 * through the ADB engine's audio CLI.
 */
class AudioBridge(context: Context) {
    private val appContext = context.applicationContext
    private val adbEngine = AdbEngine.getInstance(appContext)
    private val bridgeScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private val _capabilities = MutableStateFlow(SystemCapabilities())
    val capabilities: StateFlow<SystemCapabilities> = _capabilities.asStateFlow()

    init {
        refreshCapabilities()
        // Every ADB status emission recomputes the capabilities, so the flow follows connects and
        // disconnects.
        bridgeScope.launch {
            adbEngine.status.collect { refreshCapabilities() }
        }
    }

    /**
     * Recomputes the capabilities from the ADB connection state and the API level.
     */
    fun refreshCapabilities(): SystemCapabilities {
        // Either the direct check or the published CONNECTED state counts as ready.
        val adbReady = adbEngine.isConnected() || adbEngine.status.value.state == AdbConnectionState.CONNECTED

        val isApi31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

        val caps = SystemCapabilities(
            adbReady,
            Build.VERSION.SDK_INT,
            isApi31,
            if (adbReady && isApi31) {
                RoutingMode.ADVANCED
            } else {
                RoutingMode.STANDARD
            }
        )
        _capabilities.value = caps
        return caps
    }

    /**
     * Refreshes the capabilities and returns whether ADB-based media routing is supported.
     */
    fun isAdvancedModeAvailable(): Boolean {
        // This also updates the capabilities flow as a side effect.
        return refreshCapabilities().supportsAdbMediaRouting
    }

    /**
     * Asks the ADB audio CLI to force the output routing to the given device.
     */
    suspend fun forceOutput(device: AudioDevice): ShellResult {
        // Double quotes are removed so the address stays inside one quoted argument.
        val escapedAddr = device.address.replace("\"", "")
        // The type is sent as its enum ordinal, so reordering AudioDevice types changes what the
        // CLI receives.
        return runCli("set-output ${device.rawType} \"$escapedAddr\" ${device.type.ordinal}")
    }

    /**
     * Asks the ADB audio CLI to force the input routing to the given device.
     */
    suspend fun forceInput(device: AudioDevice): ShellResult {
        val escapedAddr = device.address.replace("\"", "")
        return runCli("set-input ${device.rawType} \"$escapedAddr\" ${device.type.ordinal}")
    }

    /**
     * Ends the status collection started in init; without it every repository the view model or
     * the service drops would leave a collector on the engine's status flow.
     */
    fun destroy() {
        bridgeScope.cancel()
    }

    suspend fun clearOutput(): ShellResult = runCli("clear-output")
    suspend fun clearInput(): ShellResult = runCli("clear-input")
    suspend fun resetAllForceUse(): ShellResult = runCli("reset")

    private suspend fun runCli(args: String): ShellResult {
        val res = adbEngine.runAudioCli(args)
        val out = res.output.trim()
        // Success needs both a successful ADB call and an "OK:" marker in the output. A zero exit
        // alone is not enough.
        val ok = res.success && out.contains("OK:")
        return ShellResult(
            if (ok) 0 else 1,
            out,
            if (ok) "" else (res.error ?: out.removePrefix("ERR:").ifBlank { "ADB audio routing failed" })
        )
    }
}
