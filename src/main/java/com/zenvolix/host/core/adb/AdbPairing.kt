/*
 * Pairs the device through Wireless Debugging with a pairing code and then connects over ADB,
 * running on the IO dispatcher. It sets the engine status to PAIRING, picks a pairing endpoint,
 * and calls the connection manager's pair. On success it records the paired flag in prefs and
 * status, then returns the result of connectAuto. Any failure sets the ERROR state and is written
 * to the terminal.
 */
package com.zenvolix.host.core.adb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun AdbEngine.pairAndConnect(
            pairingCode: String,
            manualHost: String? = null,
            manualPairingPort: Int? = null
        ): Result<String> = withContext(Dispatchers.IO) {
        val code = pairingCode.trim()
        // Only length is checked after trimming, so " 12345 " trims to five characters and fails,
        // while six or more characters pass.
        if (code.length < 6) {
            return@withContext Result.failure(IllegalArgumentException("Enter the 6-digit Wireless Debugging pairing code."))
        }

        _status.value = _status.value.copy(state = AdbConnectionState.PAIRING, statusMessage = "Pairing with Wireless Debugging...")

        try {
            val manager = StudioAdbConnectionManager.getInstance(appContext)
            var host: String
            var port: Int

            // Endpoint priority: a manual host with a positive port, then a pairing port already
            // in status (used with the status host), and otherwise an mDNS lookup.
            if (!manualHost.isNullOrBlank() && manualPairingPort != null && manualPairingPort > 0) {
                host = manualHost.trim()
                port = manualPairingPort
            } else {
                val discovered = _status.value.discoveredPairingPort
                if (discovered != null && discovered > 0) {
                    host = _status.value.host
                    port = discovered
                } else {
                    val disc = discoverMdnsEndpoint("adb-tls-pairing", 8)
                    host = disc.first
                    port = disc.second
                }
            }

            manager.pair(host, port, code)
            prefs.setAdbPaired(true)
            _status.value = _status.value.copy(isPaired = true)
            appendTerminal("Paired with $host:$port", false)
            // A short pause after pairing and before the connect attempt.
            delay(400)

            // The connect result becomes this function's result.
            connectAuto(host)
        } catch (t: Throwable) {
            val msg = t.message ?: "ADB pairing failed"
            _status.value = _status.value.copy(state = AdbConnectionState.ERROR, statusMessage = msg)
            appendTerminal("Pairing error: $msg", isError = true)
            Result.failure(t)
        }
    }
