package com.zenvolix.host.session

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.FirebaseConfigHelper
import com.zenvolix.host.service.RemotePresenceService
import com.zenvolix.host.signaling.SocketConnectionState
import com.zenvolix.host.signaling.ZenvolixServerRule
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import io.socket.client.IO
import io.socket.client.Socket
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.webrtc.PeerConnection

/**
 * The host signed in and online against the server stand-in, with a controller socket played by
 * the test on loopback: requests arrive through RemotePresenceService, consent goes through
 * ScreenCapturePromptActivity, and the stream through ScreenShareService.
 *
 * Held here until service/RemotePresenceService joins the pom (it needs MainActivity); checked
 * against a throwaway MainActivity. Moved to src/test/kotlin/com/zenvolix/host/session/, it
 * replaces ScreenShareSessionTest's approve and decline tests, which walk the same paths through
 * the coordinator without the server.
 */
@RunWith(RobolectricTestRunner::class)
class ControllerSessionTest {
    companion object {
        @get:ClassRule @JvmStatic val server = ZenvolixServerRule()
    }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val state get() = HostSessionCoordinator.sessionState.value
    private val received = LinkedBlockingQueue<Pair<String, JSONObject>>()
    private lateinit var presence: ServiceController<RemotePresenceService>
    private lateinit var controller: Socket
    private lateinit var hostId: String

    @Before
    fun hostOnlineAndControllerConnected() {
        assertTrue(FirebaseConfigHelper.ensureInitialized(app))
        val email = "host-${UUID.randomUUID()}@example.com"
        val user = runBlocking { FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret-42").await().user!! }
        val preferences = AppPreferences(app)
        hostId = runBlocking {
            preferences.setServerBaseUrl(server.baseUrl)
            preferences.getOrCreateDeviceId()
        }
        presence = Robolectric.buildService(RemotePresenceService::class.java).create()
        waitFor("the host to register") { HostSessionCoordinator.socketSignalingClient.state.value == SocketConnectionState.Registered }

        val token = runBlocking { user.getIdToken(false).await().token!! }
        controller = IO.socket(server.baseUrl, IO.Options().apply {
            auth = mapOf("token" to token)
            transports = arrayOf("websocket")
        })
        for (event in listOf("device:registered", "session:accepted", "session:rejected", "session:end", "webrtc:offer", "webrtc:ice-candidate")) {
            controller.on(event) { args -> received += event to args[0] as JSONObject }
        }
        controller.on(Socket.EVENT_CONNECT) { controller.emit("device:register", JSONObject(mapOf("deviceId" to CONTROLLER, "role" to "controller"))) }
        controller.connect()
        expect("device:registered")
    }

    @After
    fun disconnect() {
        controller.disconnect()
        HostSessionCoordinator.requestStopActiveSession(notifyPeer = false)
        presence.destroy()
    }

    @Test
    fun approvedRequestStreamsToTheControllerUntilItEnds() {
        val sessionId = requestSession()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the consent notification") { notifications.getNotification(1003) != null }
        val notification = notifications.getNotification(1003)
        assertEquals("zenvolix_wake_prompt", notification.channelId)

        answerPrompt(shadowOf(notification.contentIntent).savedIntent, grantedProjection())
        runStartedScreenShareService()
        expect("session:accepted")
        val offer = expect("webrtc:offer").getJSONObject("sdp")
        assertTrue(offer.getString("type") == "offer" && "m=video" in offer.getString("sdp"))
        assertEquals("0", expect("webrtc:ice-candidate").getJSONObject("candidate").getString("sdpMid"))

        send("webrtc:answer", sessionId, "sdp" to JSONObject(mapOf("type" to "answer", "sdp" to "v=0\r\na=ice-ufrag:ctrl\r\n")))
        send("webrtc:ice-candidate", sessionId, "candidate" to JSONObject(mapOf("candidate" to "candidate:1 1 udp 1 127.0.0.1 9 typ host", "sdpMid" to "0", "sdpMLineIndex" to 0)))
        waitFor("streaming") { state is HostSessionState.Streaming }
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, (state as HostSessionState.Streaming).peerState)

        // A second request meets a busy host.
        controller.emit("session:request", JSONObject(mapOf("targetDeviceId" to hostId)))
        assertEquals("Host device is already in an active screen share session", expect("session:rejected").getString("reason"))

        send("session:end", sessionId)
        waitFor("the controller's end") { state == HostSessionState.Idle }
    }

    @Test
    fun declinedOrEndedRequestReturnsToIdle() {
        val declined = requestSession()
        answerPrompt(ScreenCapturePromptActivity.createRemoteSessionIntent(app, declined, CONTROLLER, ""), null)
        assertEquals("User declined screen share", expect("session:rejected").getString("reason"))
        assertEquals(HostSessionState.Idle, state)

        // The controller gives up while the consent prompt is still waiting.
        send("session:end", requestSession())
        waitFor("the controller's end") { state == HostSessionState.Idle }
    }

    private fun requestSession(): String {
        controller.emit("session:request", JSONObject(mapOf("targetDeviceId" to hostId)))
        waitFor("the consent state") { state is HostSessionState.AwaitingScreenCaptureConsent }
        return (state as HostSessionState.AwaitingScreenCaptureConsent).sessionId
    }

    private fun send(event: String, sessionId: String, vararg fields: Pair<String, Any>) {
        controller.emit(event, JSONObject(mapOf("sessionId" to sessionId, "targetDeviceId" to hostId, *fields)))
    }

    // The next event the controller received (earlier ones of other kinds are skipped).
    private fun expect(event: String): JSONObject {
        val deadline = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = received.poll(20, TimeUnit.MILLISECONDS)
            if (next?.first == event) return next.second
            check(System.currentTimeMillis() < deadline) { "The controller got no $event; state is $state" }
        }
    }



}

private const val CONTROLLER = "controller-1"
