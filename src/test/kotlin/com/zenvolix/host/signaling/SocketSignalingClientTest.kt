package com.zenvolix.host.signaling

import com.google.firebase.auth.FirebaseAuth
import io.socket.client.IO
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SocketSignalingClientTest {
    companion object {
        @get:ClassRule @JvmStatic val server = ZenvolixServerRule()
    }

    private fun SocketSignalingClient.awaitState(match: (SocketConnectionState) -> Boolean) =
        runBlocking { withTimeout(15_000) { state.first(match) } }

    @Test
    fun hostRegistersWithItsIdTokenAndReceivesAControllersRequest() {
        val firebaseAuth = FirebaseAuth.getInstance()
        val user = firebaseAuth.createUserWithEmailAndPassword("host-socket@example.com", "secret-pass").result.user!!
        val token = user.getIdToken(false).result.token!!
        val client = SocketSignalingClient()

        client.connect(server.baseUrl, token.dropLast(2) + "xx", "host-1")
        val refused = client.awaitState { it is SocketConnectionState.Error }
        assertTrue((refused as SocketConnectionState.Error).message.contains("Unauthorized"))

        val incoming = CountDownLatch(1)
        var received: IncomingSessionEvent? = null
        client.setListener(object : SignalingListener {
            override fun onSessionIncoming(event: IncomingSessionEvent) { received = event; incoming.countDown() }
            override fun onSessionEnd(event: SessionEndEvent) = Unit
            override fun onSignalingError(code: String, message: String, sessionId: String?) = Unit
            override fun onWebRtcAnswer(event: WebRtcAnswerEvent) = Unit
            override fun onWebRtcIceCandidate(event: WebRtcIceCandidateEvent) = Unit
        })
        client.connect(server.baseUrl, token, "host-1")
        client.awaitState { it == SocketConnectionState.Registered }
        assertTrue(client.isConnected())

        val controller = IO.socket(server.baseUrl, IO.Options().apply { auth = mapOf("token" to token) })
        controller.on("device:registered") {
            controller.emit("session:request", JSONObject().put("targetDeviceId", "host-1"))
        }
        controller.on(io.socket.client.Socket.EVENT_CONNECT) {
            controller.emit("device:register", JSONObject().put("deviceId", "controller-1").put("role", "controller"))
        }
        controller.connect()
        assertTrue(incoming.await(15, TimeUnit.SECONDS))
        assertEquals("controller-1", received!!.requesterDeviceId)
        assertEquals(user.uid, received!!.requesterUid)
        controller.close()

        client.disconnect()
        assertEquals(SocketConnectionState.Disconnected, client.state.value)
        firebaseAuth.signOut()
    }
}
