/*
 * Runs one shell command on the IO dispatcher, trying NexoraShellDaemon first and falling back to
 * a raw ADB command. If the daemon gives no answer and ADB is disconnected, it calls connectAuto
 * and then asks the daemon once more before using the manager. Every failure is returned as a
 * failed AdbCommandResult rather than thrown.
 */
package com.zenvolix.host.core.adb

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AdbEngine.runShellCommand(command: String): AdbCommandResult = withContext(Dispatchers.IO) {
        val trimmed = command.trim()
        // A blank command succeeds with empty output and never touches the daemon or ADB.
        if (trimmed.isEmpty()) return@withContext AdbCommandResult("", "", true)

        // Fast lane: the daemon is already up, so use it directly
        NexoraShellDaemon.exec(daemonSocketName, daemonToken, trimmed)?.let {
            // The pair's first value is the success flag and its second is the output. On failure
            // the output also serves as the error text, or "Exit non-zero" when the output is
            // blank.
            return@withContext AdbCommandResult(
                trimmed,
                it.second,
                it.first,
                if (!it.first) it.second.ifBlank { "Exit non-zero" } else null
            )
        }

        try {
            val manager = StudioAdbConnectionManager.getInstance(appContext)
            // When already connected, the second daemon attempt is skipped and the raw command
            // runs at once.
            if (!manager.isConnected) {
                val result = connectAuto()
                if (result.isFailure) {
                    val msg = result.exceptionOrNull()?.message ?: "ADB not connected"
                    return@withContext AdbCommandResult(trimmed, "", false, msg)
                }
                // Try the daemon again now that ADB is connected (it may be up by now)
                NexoraShellDaemon.exec(daemonSocketName, daemonToken, trimmed)?.let {
                    return@withContext AdbCommandResult(
                        trimmed,
                        it.second,
                        it.first,
                        if (!it.first) it.second.ifBlank { "Exit non-zero" } else null
                    )
                }
            }
            // Reached when the daemon returned null.
            execRawCommand(manager, trimmed)
        } catch (t: Throwable) {
            AdbCommandResult(trimmed, "", false, t.message ?: "Command failed")
        }
    }
