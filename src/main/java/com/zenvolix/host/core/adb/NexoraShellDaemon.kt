/*
 * Runs a one-request-per-connection server on an abstract-namespace local socket, and provides the
 * client calls that talk to it. main takes the socket name, allowed app uid and token from its
 * arguments, then hands each accepted connection to a pooled thread in handleClient. handleClient
 * checks the peer uid, reads one tab-separated line of token, op and Base64 payload, and writes
 * back one OK or ERR line with a Base64 body. STOP clears the shared running flag and closes the
 * server, which ends the accept loop in main. ping, exec, runAudio and stop all use sendRequest,
 * which writes the same line format and decodes the reply.
 */
package com.zenvolix.host.core.adb

import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Build
import android.os.Looper
import android.util.Base64
import com.zenvolix.host.features.audio.AdbAudioCli
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.jvm.JvmStatic
import org.lsposed.hiddenapibypass.HiddenApiBypass

object NexoraShellDaemon {

    /**
     * A pool thread writes this flag in STOP and the accept loop reads it on the main thread. It
     * is only checked between accepts, so closing the server is what actually unblocks the loop.
     */
    @Volatile
    private var running = true

    @JvmStatic
    fun main(args: Array<String>) {
        // A missing or blank socket name or token ends main before anything is bound. A missing or
        // non-numeric uid falls back to -1.
        val socketName = args.getOrNull(0)?.takeIf { it.isNotBlank() } ?: return
        val allowedAppUid = args.getOrNull(1)?.toIntOrNull() ?: -1
        val authToken = args.getOrNull(2)?.takeIf { it.isNotBlank() } ?: return

        // Bypass hidden API restrictions to allow using internal framework APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                HiddenApiBypass.addHiddenApiExemptions("")
            }
        }

        // Ensure main looper is prepared for objects requiring it
        if (Looper.getMainLooper() == null) {
            Looper.prepareMainLooper()
        }

        // A cached pool adds a thread per concurrent client, so a long EXEC does not hold up other
        // requests.
        val executor = Executors.newCachedThreadPool()
        val localServerSocket = runCatching { LocalServerSocket(socketName) }.getOrNull() ?: return

        while (running) {
            // Once STOP closes the server socket, accept throws; that failure becomes null and
            // breaks the loop, as any other accept failure does.
            val client = runCatching { localServerSocket.accept() }.getOrNull() ?: break
            executor.execute {
                handleClient(client, allowedAppUid, authToken, localServerSocket)
            }
        }

        runCatching { localServerSocket.close() }
        // shutdownNow interrupts any handlers still running.
        executor.shutdownNow()
    }

    private fun handleClient(client: LocalSocket, allowedAppUid: Int, expectedToken: String, server: LocalServerSocket) {
        client.use { socket ->
            // Only the allowed app, the shell user (2000) and root (0) may talk to the daemon.
            val uid = runCatching { socket.peerCredentials.uid }.getOrDefault(-1)
            val isAllowed = uid == allowedAppUid || uid == 2000 || uid == 0
            // A rejected peer gets no reply line; use closes the socket, so the client reads
            // end-of-stream.
            if (!isAllowed) return

            val reader = BufferedReader(InputStreamReader(socket.inputStream, StandardCharsets.UTF_8))
            val writer = OutputStreamWriter(socket.outputStream, StandardCharsets.UTF_8)
            val request = reader.readLine() ?: return

            // limit 3 keeps any later tabs inside the payload; for example "tok\tEXEC\t<b64>"
            // gives ["tok", "EXEC", "<b64>"].
            val parts = request.split('\t', limit = 3)
            if (parts.size < 2 || parts[0] != expectedToken) {
                writer.write("ERR\t${encodeB64("Unauthorized")}\n")
                writer.flush()
                return
            }

            val op = parts[1]
            val payload = if (parts.size > 2) parts[2] else ""
            when (op) {
                "PING" -> {
                    val sysUid = android.os.Process.myUid()
                    writer.write("OK\t" + encodeB64("uid=$sysUid(daemon)") + "\n")
                }
                "EXEC" -> {
                    val command = decodeB64(payload)
                    val result = runShell(command)
                    // The NO_WRAP Base64 body keeps multi-line shell output on a single reply
                    // line, so the client's one readLine gets all of it.
                    writer.write(if (result.first) "OK\t${encodeB64(result.second)}\n" else "ERR\t${encodeB64(result.second)}\n")
                }
                "AUDIO" -> {
                    val cmdArgs = parseArgs(decodeB64(payload))
                    val output = runCatching { AdbAudioCli.executeCommand(cmdArgs) }
                        .getOrElse { "ERR:${it.message ?: "Audio CLI error"}" }
                    // The status comes from the CLI text's prefix, and the whole text, prefix
                    // included, is sent back as the body.
                    val isOk = output.startsWith("OK")
                    writer.write(if (isOk) "OK\t${encodeB64(output)}\n" else "ERR\t${encodeB64(output)}\n")
                }
                "STOP" -> {
                    running = false
                    writer.write("OK\t" + encodeB64("Stopping") + "\n")
                    writer.flush()
                    // Closing the server makes the blocked accept in main throw. The early return
                    // is there because the reply has already been flushed.
                    runCatching { server.close() }
                    return
                }
                else -> {
                    writer.write("ERR\t${encodeB64("Unknown op $op")}\n")
                }
            }
            writer.flush()
        }
    }

    private fun runShell(command: String): Pair<Boolean, String> {
        return runCatching {
            val process = ProcessBuilder("sh", "-c", command)
                .redirectErrorStream(true)
                .start()

            // The output is drained while the command runs: one that fills the pipe would
            // otherwise block until the timeout, and one that never exits would block the read.
            val output = StringBuffer()
            val reader = thread(isDaemon = true) { runCatching { process.inputStream.bufferedReader().use { output.append(it.readText()) } } }
            val finished = process.waitFor(15, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                reader.join(1000)
                // On timeout, any output captured before the kill is returned with a false status.
                // The fixed message is used only when nothing was captured.
                return false to output.toString().trimEnd().ifEmpty { "Command timed out" }
            }
            // After a normal exit, the unbounded join waits until the pipe closes so that output
            // is complete. Exit code 0 maps to true, and trailing newlines are trimmed.
            reader.join()
            (process.exitValue() == 0) to output.toString().trimEnd()
        }.getOrElse { throwable ->
            false to (throwable.message ?: "Shell execution error")
        }
    }

    /**
     * Splits on whitespace outside double quotes and drops the quote characters. For example, set
     * "a b"  c gives ["set", "a b", "c"]. Runs of spaces and an empty "" pair add no argument.
     */
    private fun parseArgs(line: String): Array<String> {
        val args = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false
        for (char in line) {
            when {
                char == '"' -> inQuotes = !inQuotes
                char.isWhitespace() && !inQuotes -> {
                    if (current.isNotEmpty()) {
                        args.add(current.toString())
                        current.clear()
                    }
                }
                else -> current.append(char)
            }
        }
        if (current.isNotEmpty()) {
            args.add(current.toString())
        }
        return args.toTypedArray()
    }

    private fun encodeB64(text: String): String {
        return Base64.encodeToString(text.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
    }

    private fun decodeB64(b64: String): String {
        // The DEFAULT flag also accepts wrapped input, as well as the NO_WRAP form produced by
        // encodeB64.
        return String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8)
    }

    /**
     * Returns the daemon's "uid=<n>(daemon)" text only on an OK reply. Both a failed connection
     * and an ERR reply give null.
     */
    fun ping(socketName: String, token: String): String? {
        val result = sendRequest(socketName, token, "PING", "") ?: return null
        return if (result.first) result.second else null
    }

    fun exec(socketName: String, token: String, command: String): Pair<Boolean, String>? {
        return sendRequest(socketName, token, "EXEC", encodeB64(command))
    }

    fun runAudio(socketName: String, token: String, args: String): Pair<Boolean, String>? {
        return sendRequest(socketName, token, "AUDIO", encodeB64(args))
    }

    /**
     * Returns true only when the daemon answered OK, and false when the connection or the read
     * failed.
     */
    fun stop(socketName: String, token: String): Boolean {
        val result = sendRequest(socketName, token, "STOP", "")
        return result?.first == true
    }

    private fun sendRequest(socketName: String, token: String, op: String, b64Payload: String): Pair<Boolean, String>? {
        val socket = runCatching {
            LocalSocket().apply {
                connect(LocalSocketAddress(socketName, LocalSocketAddress.Namespace.ABSTRACT))
                // The 16-second read timeout is one second longer than the daemon's 15-second
                // shell limit, so a timed-out EXEC can still deliver its ERR reply.
                soTimeout = 16000
            }
        }.getOrNull() ?: return null

        return runCatching {
            socket.use {
                val writer = OutputStreamWriter(it.outputStream, StandardCharsets.UTF_8)
                val reader = BufferedReader(InputStreamReader(it.inputStream, StandardCharsets.UTF_8))
                writer.write("$token\t$op\t$b64Payload\n")
                writer.flush()

                // This return leaves sendRequest itself with null. It happens when the daemon
                // closes without replying, as it does for a rejected uid.
                val line = reader.readLine() ?: return null
                val parts = line.split('\t', limit = 2)
                val isOk = parts.getOrNull(0) == "OK"
                // A reply with no tab-separated body decodes to an empty string.
                val payload = parts.getOrNull(1)?.let { decodeB64(it) }.orEmpty()
                isOk to payload
            }
        }.getOrNull()
    }
}
