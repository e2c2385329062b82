package com.zenvolix.host.core.adb

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Process
import android.provider.Settings
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.adbPairedFlow
import com.zenvolix.host.features.audio.AdbAudioCli
import io.github.muntashirakon.adb.AdbStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's one Wireless ADB session with its own phone: discovery, pairing (AdbPairing.kt),
 * connecting, the interactive terminal, one-shot commands (AdbShellCommand.kt) and the shell
 * daemon launched once connected, which answers later commands without a new ADB stream.
 */
class AdbEngine private constructor(context: Context) {

    internal val appContext: Context = context.applicationContext
    internal val prefs = AppPreferences(appContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // One writer at a time, so commands reach the shell in the order they were typed.
    private val shellWriter = Dispatchers.IO.limitedParallelism(1)

    internal val _status = MutableStateFlow(AdbStatusSnapshot())
    val status: StateFlow<AdbStatusSnapshot> = _status.asStateFlow()

    private val _terminalLines = MutableStateFlow<List<TerminalEntry>>(emptyList())
    val terminalLines: StateFlow<List<TerminalEntry>> = _terminalLines.asStateFlow()

    internal val _isShellActive = MutableStateFlow(false)
    val isShellActive: StateFlow<Boolean> = _isShellActive.asStateFlow()

    private val _commandHistory = MutableStateFlow<List<String>>(emptyList())
    val commandHistory: StateFlow<List<String>> = _commandHistory.asStateFlow()

    // The daemon only answers requests carrying this process's token; the socket name carries
    // part of it, so a daemon left from an earlier run never holds the name this run asks for.
    internal val daemonToken: String = UUID.randomUUID().toString()
    internal val daemonSocketName: String = "nexora_shell_" + daemonToken.take(8)

    private val nextLineId = AtomicLong()

    @Volatile
    private var shellStream: AdbStream? = null
    private val discoveryListeners = mutableListOf<NsdManager.DiscoveryListener>()

    init {
        refreshPermissionFlags()
        scope.launch { prefs.adbPairedFlow.collect(AdbStatusCollector(this@AdbEngine)) }
    }

    fun startDiscovery() {
        val nsd = appContext.getSystemService(NsdManager::class.java) ?: return
        synchronized(discoveryListeners) {
            if (discoveryListeners.isNotEmpty()) return
            if (_status.value.state != AdbConnectionState.CONNECTED) {
                _status.update { it.copy(state = AdbConnectionState.DISCOVERING, statusMessage = "Looking for Wireless Debugging...") }
            }
            discoveryListeners += discover(nsd, PAIRING_SERVICE) { host, port ->
                _status.update { it.copy(host = host, discoveredPairingPort = port) }
            }
            discoveryListeners += discover(nsd, CONNECT_SERVICE) { host, port ->
                _status.update { it.copy(host = host, discoveredConnectPort = port) }
            }
        }
    }

    fun stopDiscovery() {
        val nsd = appContext.getSystemService(NsdManager::class.java) ?: return
        synchronized(discoveryListeners) {
            discoveryListeners.forEach { runCatching { nsd.stopServiceDiscovery(it) } }
            discoveryListeners.clear()
        }
        _status.update {
            if (it.state == AdbConnectionState.DISCOVERING) it.copy(state = AdbConnectionState.DISCONNECTED, statusMessage = "Not connected") else it
        }
    }

    /** [type] without underscores and protocol, e.g. "adb-tls-pairing"; the first service found wins. */
    internal suspend fun discoverMdnsEndpoint(type: String, timeoutSec: Int): Pair<String, Int> {
        val nsd = appContext.getSystemService(NsdManager::class.java) ?: throw IOException("mDNS is not available")
        val found = CompletableDeferred<Pair<String, Int>>()
        val listener = discover(nsd, "_$type._tcp") { host, port -> found.complete(host to port) }
        try {
            return withTimeoutOrNull(timeoutSec * 1000L) { found.await() }
                ?: throw IOException("No $type service found. Open Wireless Debugging and try again.")
        } finally {
            runCatching { nsd.stopServiceDiscovery(listener) }
        }
    }

    private fun discover(nsd: NsdManager, serviceType: String, onResolved: (String, Int) -> Unit): NsdManager.DiscoveryListener {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) {
                nsd.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        val host = resolved.host?.hostAddress ?: return
                        onResolved(host, resolved.port)
                    }

                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) = Unit
                })
            }

            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener)
        return listener
    }

    /**
     * The endpoint comes from the arguments, else the discovered connect port, else the saved last
     * endpoint, else an mDNS lookup; a given host is kept with a port found by the later steps.
     */
    suspend fun connectAuto(host: String? = null, port: Int? = null): Result<String> = withContext(Dispatchers.IO) {
        _status.update { it.copy(state = AdbConnectionState.CONNECTING, statusMessage = "Connecting...") }
        try {
            val givenHost = host?.trim()?.takeIf { it.isNotEmpty() }
            val discovered = _status.value.discoveredConnectPort?.takeIf { it > 0 }
            val savedPort = prefs.adbLastPortFlow.first().takeIf { it > 0 }
            val (targetHost, targetPort) = when {
                givenHost != null && port != null && port > 0 -> givenHost to port
                discovered != null -> (givenHost ?: _status.value.host) to discovered
                savedPort != null -> (givenHost ?: prefs.adbLastHostFlow.first() ?: _status.value.host) to savedPort
                else -> discoverMdnsEndpoint("adb-tls-connect", 8).let { (givenHost ?: it.first) to it.second }
            }
            val manager = StudioAdbConnectionManager.getInstance(appContext)
            manager.connect(targetHost, targetPort)
            prefs.saveAdbEndpoint(targetHost, targetPort)
            // "uid=2000(shell) gid=..." gives "uid=2000(shell)".
            val uid = runCatching { execRawCommand(manager, "id").output.substringBefore(' ') }.getOrNull()
            _status.update {
                it.copy(
                    state = AdbConnectionState.CONNECTED,
                    host = targetHost,
                    activePort = targetPort,
                    uidLabel = uid?.takeIf { label -> label.isNotBlank() },
                    isPaired = true,
                    statusMessage = "Connected to $targetHost:$targetPort",
                )
            }
            refreshPermissionFlags()
            launchDaemon(manager)
            Result.success("Connected to $targetHost:$targetPort")
        } catch (t: Throwable) {
            val msg = t.message ?: "ADB connect failed"
            _status.update { it.copy(state = AdbConnectionState.ERROR, statusMessage = msg) }
            Result.failure(t)
        }
    }

    private fun launchDaemon(manager: StudioAdbConnectionManager) {
        if (NexoraShellDaemon.ping(daemonSocketName, daemonToken) != null) return
        // app_process runs the daemon as the shell user from the app's own APK, detached from
        // this ADB stream so it outlives it.
        val apk = appContext.applicationInfo.sourceDir
        runCatching {
            execRawCommand(
                manager,
                "CLASSPATH=$apk nohup app_process /system/bin ${NexoraShellDaemon::class.java.name} " +
                    "$daemonSocketName ${Process.myUid()} $daemonToken >/dev/null 2>&1 &",
            )
        }
    }

    suspend fun disconnect() = withContext(Dispatchers.IO) {
        NexoraShellDaemon.stop(daemonSocketName, daemonToken)
        shellStream?.close()
        shellStream = null
        runCatching { StudioAdbConnectionManager.getInstance(appContext).disconnect() }
        _isShellActive.value = false
        _status.update {
            it.copy(state = AdbConnectionState.DISCONNECTED, activePort = null, uidLabel = null, statusMessage = "Disconnected")
        }
    }

    fun isConnected(): Boolean =
        runCatching { StudioAdbConnectionManager.getInstance(appContext).isConnected }.getOrDefault(false)

    /**
     * A v1 shell gives no exit code, so the outcome is what the device reports afterwards: failed
     * unless both permissions are now held, with the shell's output as the reason.
     */
    suspend fun grantSelfPrivileges(): AdbCommandResult {
        val pkg = appContext.packageName
        val result = runShellCommand(
            "pm grant $pkg ${Manifest.permission.WRITE_SECURE_SETTINGS} && pm grant $pkg ${Manifest.permission.READ_LOGS}"
        )
        refreshPermissionFlags()
        val granted = _status.value.hasWriteSecureSettings && _status.value.hasReadLogs
        if (result.success && granted) return result
        return result.copy(success = false, error = result.error ?: result.output.ifBlank { "Permissions were not granted" })
    }

    fun refreshPermissionFlags() {
        fun held(permission: String) = appContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        _status.update {
            it.copy(
                hasWriteSecureSettings = held(Manifest.permission.WRITE_SECURE_SETTINGS),
                hasReadLogs = held(Manifest.permission.READ_LOGS),
            )
        }
    }

    fun setRemoteAccessibilityEnabled(enable: Boolean): Boolean {
        if (appContext.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val service = ComponentName(appContext, ACCESSIBILITY_SERVICE).flattenToString()
        return runCatching {
            val resolver = appContext.contentResolver
            val others = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                .orEmpty().split(':').filter { it.isNotBlank() && it != service }
            val enabled = if (enable) others + service else others
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabled.joinToString(":")) &&
                Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, if (enabled.isEmpty()) 0 else 1)
        }.getOrDefault(false)
    }

    /** Quoted, so a nested class's `$` reaches am instead of the shell. */
    suspend fun launchComponentViaAdb(packageName: String, className: String): AdbCommandResult =
        runShellCommand("am start -n '$packageName/$className'")

    suspend fun runAudioCli(args: String): AdbCommandResult = withContext(Dispatchers.IO) {
        NexoraShellDaemon.runAudio(daemonSocketName, daemonToken, args)?.let { (ok, output) ->
            return@withContext AdbCommandResult(args, output, ok, if (!ok) output.ifBlank { "Audio CLI failed" } else null)
        }
        val apk = appContext.applicationInfo.sourceDir
        runShellCommand("CLASSPATH=$apk app_process /system/bin ${AdbAudioCli::class.java.name} $args")
    }

    fun sendTerminalCommand(cmd: String) {
        val line = cmd.trim()
        if (line.isEmpty()) return
        _terminalLines.update { it + TerminalEntry(nextLineId.incrementAndGet(), "$ $line", isCommand = true) }
        _commandHistory.update { it + line }
        scope.launch(shellWriter) {
            try {
                val stream = shellStream ?: openShell()
                stream.openOutputStream().apply {
                    write("$line\n".toByteArray())
                    flush()
                }
            } catch (t: Throwable) {
                appendTerminal(t.message ?: "Shell unavailable", isError = true)
            }
        }
    }

    private suspend fun openShell(): AdbStream {
        val manager = StudioAdbConnectionManager.getInstance(appContext)
        if (!manager.isConnected) connectAuto().getOrThrow()
        val stream = manager.openStream("shell:")
        shellStream = stream
        _isShellActive.value = true
        thread(name = "adb-shell-reader", isDaemon = true) {
            readShellOutput(stream)
            // The shell ended (exit, disconnect): the next command opens a new one.
            if (shellStream === stream) shellStream = null
        }
        return stream
    }

    fun sendInterrupt() {
        scope.launch(shellWriter) {
            runCatching {
                shellStream?.openOutputStream()?.apply {
                    write(0x03)
                    flush()
                }
            }
        }
    }

    fun clearTerminal() {
        _terminalLines.value = emptyList()
    }

    internal fun appendTerminal(text: String, isError: Boolean = false) {
        // A bounded scrollback, so a command that never stops printing can't exhaust memory.
        _terminalLines.update { (it + TerminalEntry(nextLineId.incrementAndGet(), text, isError = isError)).takeLast(MAX_LINES) }
    }

    internal fun execRawCommand(manager: StudioAdbConnectionManager, cmd: String): AdbCommandResult {
        val output = manager.openStream("shell:$cmd").use { stream ->
            stream.openInputStream().bufferedReader().readText()
        }
        return AdbCommandResult(cmd, stripAnsi(output.replace("\r\n", "\n")).trimEnd(), true)
    }

    /** Colour and cursor sequences, e.g. "\u001B[1;32mok\u001B[0m" gives "ok". */
    internal fun stripAnsi(text: String): String = ANSI_SEQUENCE.replace(text, "")

    companion object {
        private const val PAIRING_SERVICE = "_adb-tls-pairing._tcp"
        private const val CONNECT_SERVICE = "_adb-tls-connect._tcp"
        private const val ACCESSIBILITY_SERVICE = "com.zenvolix.host.accessibility.RemoteControlAccessibilityService"
        private const val MAX_LINES = 2000
        private val ANSI_SEQUENCE = Regex("\u001B\\[[0-9;?]*[A-Za-z]")

        @Volatile
        private var instance: AdbEngine? = null

        fun getInstance(context: Context): AdbEngine {
            return instance ?: synchronized(this) {
                instance ?: AdbEngine(context.applicationContext).also { instance = it }
            }
        }
    }
}
