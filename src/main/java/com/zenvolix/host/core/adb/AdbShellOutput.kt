/*
 * Streams a shell's output into the terminal line by line, removing ANSI codes. Text without a
 * line break is held until a newline arrives, it grows past 180 characters, or the stream ends.
 * The shell is marked inactive once reading stops for any reason.
 */
package com.zenvolix.host.core.adb

import io.github.muntashirakon.adb.AdbStream
import java.io.BufferedReader
import java.io.InputStreamReader

internal fun AdbEngine.readShellOutput(stream: AdbStream) {
    try {
        BufferedReader(InputStreamReader(stream.openInputStream())).use { reader ->
            val buffer = CharArray(2048)
            var pending = StringBuilder()
            while (true) {
                val read = reader.read(buffer)
                if (read <= 0) break
                val chunk = String(buffer, 0, read).replace("\r\n", "\n")
                pending.append(chunk)
                val combined = pending.toString()
                // The last part is an unfinished line. For pending "a\nb\nc", lines a and b are
                // appended and c is kept.
                val parts = combined.split('\n')
                if (parts.size > 1) {
                    for (i in 0 until parts.lastIndex) {
                        val line = stripAnsi(parts[i])
                        // Empty lines are dropped.
                        if (line.isNotEmpty()) appendTerminal(line)
                    }
                    pending = StringBuilder(parts.last())
                } else if (pending.length > 180) {
                    // Flush long output that has no line break yet
                    appendTerminal(stripAnsi(pending.toString()))
                    pending.clear()
                }
            }
            // Flushes the final partial line at end of stream.
            if (pending.isNotEmpty()) {
                appendTerminal(stripAnsi(pending.toString()))
            }
        }
    } catch (e: Throwable) {
        // ignore
    }
    // Runs after a normal end and after a swallowed exception alike.
    _isShellActive.value = false
}
