package com.zenvolix.host.core.adb

import android.content.Context
import android.net.Credentials
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.os.Process
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager

/** Idles the main looper until [done] holds: the engine works on IO threads. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A new process: Robolectric gives each test a new Application but keeps static singletons. */
fun newAppProcess() {
    for (holder in listOf(AdbEngine::class.java, StudioAdbConnectionManager::class.java)) {
        holder.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    // The view-model factory is a static holding the first test's Application, whose started
    // activities and services no later test sees; FileProvider keeps that test's storage root.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}

/** The network's mDNS: the stand-in device (this machine) announces [type] on [port]. */
fun announce(context: Context, type: String, port: Int) {
    val nsd = Shadow.extract<ShadowNsdManager>(context.getSystemService(NsdManager::class.java))
    waitFor { !nsd.getDiscoveryListeners(type).isNullOrEmpty() }
    val found = NsdServiceInfo().apply { serviceName = "adb-$port"; serviceType = type }
    nsd.getDiscoveryListeners(type)!!.forEach { it.onServiceFound(found) }
    val resolved = NsdServiceInfo().apply {
        serviceName = found.serviceName; serviceType = type
        host = InetAddress.getLoopbackAddress(); setPort(port)
    }
    nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
}

/**
 * The device's abstract-namespace local sockets, which the JVM lacks: each name is a loopback TCP
 * port in this process, so the peer is always this process's uid.
 */
@Implements(LocalServerSocket::class)
class ShadowLocalServerSocket {
    private lateinit var server: ServerSocket
    private lateinit var name: String

    @Implementation
    protected fun __constructor__(name: String) {
        this.name = name
        server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        if (ports.putIfAbsent(name, server.localPort) != null) throw IOException("Address already in use")
    }

    @Implementation
    protected fun accept(): LocalSocket =
        LocalSocket().also { Shadow.extract<ShadowLocalSocket>(it).socket = server.accept() }

    @Implementation
    protected fun close() {
        ports.remove(name, server.localPort)
        server.close()
    }

    companion object {
        val ports = ConcurrentHashMap<String, Int>()
    }
}

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    var socket: Socket? = null

    @Implementation
    protected fun __constructor__() = Unit

    @Implementation
    protected fun connect(endpoint: LocalSocketAddress) {
        val port = ShadowLocalServerSocket.ports[endpoint.name] ?: throw IOException("Connection refused")
        socket = Socket(InetAddress.getLoopbackAddress(), port)
    }

    @Implementation
    protected fun setSoTimeout(millis: Int) {
        socket!!.soTimeout = millis
    }

    @Implementation
    protected fun getInputStream() = socket!!.getInputStream()

    @Implementation
    protected fun getOutputStream() = socket!!.getOutputStream()

    @Implementation
    protected fun getPeerCredentials() = Credentials(Process.myPid(), Process.myUid(), Process.myUid())

    @Implementation
    protected fun close() {
        socket?.close()
    }
}
