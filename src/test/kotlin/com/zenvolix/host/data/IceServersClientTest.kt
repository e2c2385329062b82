package com.zenvolix.host.data

import com.zenvolix.host.signaling.ZenvolixServerRule
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IceServersClientTest {
    companion object {
        @get:ClassRule @JvmStatic val server = ZenvolixServerRule()
    }

    @Test
    fun healthReportsFlagsAndLatencyAndAnUnreachableServerFails() = runBlocking {
        val health = IceServersClient().checkHealth(server.baseUrl + "/")
        assertTrue(health.ok && health.firebaseConfigured && !health.turnConfigured)
        assertTrue(health.latencyMs >= 0)

        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val failure = runCatching { IceServersClient().checkHealth("http://127.0.0.1:$closedPort") }
        assertFalse(failure.exceptionOrNull()?.message.isNullOrBlank())
    }
}
