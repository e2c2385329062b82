/*
 * Exposes the ADB engine's connection status, terminal lines, shell state and command history to
 * the UI, and wraps its pairing, connecting, privilege and terminal calls. Each long call runs in
 * viewModelScope. It sets busyMessage while it waits, then clears it and may post a toastMessage
 * that stays until clearToast resets it.
 */
package com.zenvolix.host.features.shell

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zenvolix.host.core.adb.AdbEngine
import com.zenvolix.host.core.adb.AdbStatusSnapshot
import com.zenvolix.host.core.adb.TerminalEntry
import com.zenvolix.host.core.adb.pairAndConnect
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ShellViewModel(application: Application) : AndroidViewModel(application) {

    private val adb = AdbEngine.getInstance(application.applicationContext)

    /**
     * These flows are the engine's own flows passed through as they are, so this view model holds
     * no copy of that state.
     */
    val status: StateFlow<AdbStatusSnapshot> = adb.status
    val terminalLines: StateFlow<List<TerminalEntry>> = adb.terminalLines
    val isShellActive: StateFlow<Boolean> = adb.isShellActive
    val commandHistory: StateFlow<List<String>> = adb.commandHistory

    private val _busyMessage = MutableStateFlow<String?>(null)
    val busyMessage: StateFlow<String?> = _busyMessage.asStateFlow()

    /**
     * A new toast replaces any message not yet cleared, so only the latest one is kept.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    fun startDiscovery() = adb.startDiscovery()
    fun stopDiscovery() = adb.stopDiscovery()

    fun pairAndConnect(code: String, manualHost: String? = null, manualPort: Int? = null, onSuccess: () -> Unit = {}) {
        viewModelScope.launch {
            _busyMessage.value = "Pairing..."
            val result = adb.pairAndConnect(code, manualHost, manualPort)
            _busyMessage.value = null
            if (result.isSuccess) {
                _toastMessage.value = "ADB Connected"
                // The callback runs only after a successful pair, inside the coroutine.
                onSuccess()
            } else {
                _toastMessage.value = result.exceptionOrNull()?.message ?: "Pairing failed"
            }
        }
    }

    fun connectAuto(host: String? = null, port: Int? = null) {
        viewModelScope.launch {
            _busyMessage.value = "Connecting..."
            val result = adb.connectAuto(host, port)
            _busyMessage.value = null
            // A successful connect posts no toast, so only failures are shown, with the
            // exception's message or a fallback.
            if (result.isFailure) {
                _toastMessage.value = result.exceptionOrNull()?.message ?: "Connect failed"
            }
        }
    }

    fun disconnect() {
        viewModelScope.launch { adb.disconnect() }
    }

    fun grantSelfPrivileges() {
        viewModelScope.launch {
            _busyMessage.value = "Granting privileges..."
            val outcome = adb.grantSelfPrivileges()
            _busyMessage.value = null
            // Success is judged by the status snapshot's hasWriteSecureSettings after the call,
            // not by the outcome. When that flag is false, outcome.error is shown if it is set.
            val msg = if (adb.status.value.hasWriteSecureSettings) {
                "Elevated permissions granted"
            } else {
                outcome.error ?: "Connect ADB first to grant privileges"
            }
            _toastMessage.value = msg
        }
    }

    fun runCommand(cmd: String) {
        // This call goes straight to the engine without a coroutine, busy message or toast.
        adb.sendTerminalCommand(cmd)
    }

    fun sendInterrupt() = adb.sendInterrupt()
    fun clearTerminal() = adb.clearTerminal()
    fun clearToast() { _toastMessage.value = null }

    fun exportTranscript(): String {
        // Joins each entry's text with newlines, so an empty terminal gives an empty string.
        return terminalLines.value.joinToString("\n") { it.text }
    }
}
