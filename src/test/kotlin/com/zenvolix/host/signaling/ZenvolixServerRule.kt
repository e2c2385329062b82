package com.zenvolix.host.signaling

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource

/**
 * Runs the Zenvolix server stand-in (stubs/server, `npm install` done by .ci/run) on a free
 * loopback port for one test class.
 */
class ZenvolixServerRule : ExternalResource() {
    lateinit var baseUrl: String
        private set
    private var process: Process? = null

    override fun before() {
        val dir = File("stubs/server")
        check(File(dir, "node_modules/socket.io").isDirectory) { "Run `npm install` in stubs/server first" }
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val started = ProcessBuilder("node", "server.js").directory(dir).redirectErrorStream(true)
            .apply { environment()["ZENVOLIX_SERVER_PORT"] = port.toString() }
            .start()
        process = started
        // The server prints one line once it listens, or its error before it exits.
        val firstLine = started.inputStream.bufferedReader().readLine()
        check(firstLine?.contains("listening") == true) { "Server stand-in did not start: $firstLine" }
        baseUrl = "http://127.0.0.1:$port"
    }

    override fun after() {
        process?.destroy()
        process?.waitFor(5, TimeUnit.SECONDS)
    }
}
