package io.github.muntashirakon.adb

import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.PrivateKey
import java.security.cert.Certificate

/**
 * Stand-in for libadb-android's connection manager (not served) together with the device's adbd:
 * the "device" is this machine. pair() checks the code against the pairing code this device shows,
 * the system property `zenvolix.adb.pairingCode` (default "482916"); connect() records the
 * endpoint; a `shell:` stream runs its command with `sh -c` here, and a bare `shell:` runs an
 * interactive `sh`, with SIGINT at its default, that reads the stream's input. Only hosts that are
 * this machine answer.
 */
abstract class AbsAdbConnectionManager {

    private var api = 0

    @Volatile
    private var endpoint: Pair<String, Int>? = null
    private val streams = mutableSetOf<AdbStream>()

    protected abstract fun getPrivateKey(): PrivateKey
    protected abstract fun getCertificate(): Certificate
    protected abstract fun getDeviceName(): String

    fun setApi(api: Int) {
        this.api = api
    }

    val isConnected: Boolean get() = endpoint != null

    /** Wireless Debugging pairing exists from Android 11 (API 30), as on a real device. */
    fun pair(host: String, port: Int, pairingCode: String): Boolean {
        if (api < 30) throw IOException("Pairing requires Android 11 or later")
        reach(host, port)
        if (pairingCode != System.getProperty(PAIRING_CODE_PROPERTY, DEFAULT_PAIRING_CODE)) {
            throw IOException("Pairing failed: wrong pairing code")
        }
        return true
    }

    fun connect(host: String, port: Int): Boolean {
        reach(host, port)
        endpoint = host to port
        return true
    }

    fun disconnect() {
        endpoint = null
        synchronized(streams) { streams.toList().also { streams.clear() } }.forEach { it.close() }
    }

    fun openStream(destination: String): AdbStream {
        if (!isConnected) throw IOException("Not connected to ADB")
        if (!destination.startsWith("shell:")) throw IOException("Unsupported service: $destination")
        val command = destination.removePrefix("shell:")
        // A device's shell does not take the build's ignored SIGINT (a background start), so ^C reaches it.
        val builder = if (command.isEmpty()) ProcessBuilder("env", "--default-signal=INT", "sh")
            else ProcessBuilder("sh", "-c", command)
        // adbd's shell (protocol v1) carries stdout and stderr on one stream.
        val stream = AdbStream(builder.redirectErrorStream(true).start())
        synchronized(streams) { streams += stream }
        return stream
    }

    private fun reach(host: String, port: Int) {
        val address = runCatching { InetAddress.getByName(host) }.getOrNull()
        val local = address != null && (address.isLoopbackAddress || address.isAnyLocalAddress ||
            NetworkInterface.getByInetAddress(address) != null)
        if (!local || port !in 1..65535) throw ConnectException("No ADB device answers at $host:$port")
    }

    companion object {
        const val PAIRING_CODE_PROPERTY = "zenvolix.adb.pairingCode"
        const val DEFAULT_PAIRING_CODE = "482916"
    }
}
