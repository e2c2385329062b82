/*
 * Runs the host side of remote screen sharing against a local signaling server that is shared by
 * every test in the class. A test signs up with a unique email and can optionally start the
 * presence service. A Controller then sends socket requests for this device's id. The
 * HostSessionCoordinator singleton moves through states such as awaiting consent, streaming and
 * idle. Consent comes from the prompt activity, and the ScreenShareService exchanges WebRTC offer,
 * answer and ICE messages with the controller. Teardown closes the controller and both services,
 * then clears the coordinator, because its state would otherwise carry into the next test.
 */
package com.zenvolix.host.session

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.messaging.RemoteMessage
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.fcm.ZenvolixFirebaseMessagingService
import com.zenvolix.host.service.RemotePresenceService
import com.zenvolix.host.service.ScreenShareService
import com.zenvolix.host.signaling.ZenvolixServerRule
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Remote sessions from MainActivity: signed in on the Zenvolix screen against the server
 * stand-in, a controller socket on loopback asks for this device, the user answers the consent
 * card, and ScreenShareService streams through the stand-in WebRTC.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi")
class RemoteSessionTest {
    companion object {
        /**
         * One server serves the whole class, so accounts are kept apart by unique emails instead
         * of restarts.
         */
        @get:ClassRule @JvmStatic val server = ZenvolixServerRule()
    }

    @get:Rule
    val rule = createEmptyComposeRule()
    private val host = ZenvolixHost(rule, server.baseUrl)
    private val app = host.app
    /**
     * Reads the coordinator's current value each time it is used, so checks always see the latest
     * state.
     */
    private val state get() = HostSessionCoordinator.sessionState.value
    /**
     * Both services are kept so teardown can destroy whatever a test started.
     */
    private var presence: ServiceController<RemotePresenceService>? = null
    private var share: ServiceController<ScreenShareService>? = null
    private lateinit var controller: Controller
    private lateinit var hostId: String

    @After
    fun stop() {
        // The controller is only set once signedIn has run, so teardown checks before closing it.
        if (::controller.isInitialized) controller.close()
        share?.destroy()
        presence?.destroy()
        // The coordinator is a singleton; it is stopped without telling a peer, since the
        // controller is already closed.
        HostSessionCoordinator.requestStopActiveSession(notifyPeer = false)
        app.close()
    }

    /** Signed in; with [online], Start Host Presence tapped and the socket registered. */
    private fun signedIn(online: Boolean = true): String {
        host.open()
        // nanoTime keeps each sign-up unique on the shared server.
        val uid = host.signUp("host-${System.nanoTime()}@example.com")
        // This stored device id is what the controller asks for.
        hostId = runBlocking { app.prefs.getOrCreateDeviceId() }
        if (online) {
            host.press("Start Host Presence")
            // The service that the button asked for is run, because the system does not start it
            // here.
            presence = host.runStarted(RemotePresenceService::class.java)
            app.waitFor("Registered")
        }
        controller = Controller(host)
        return uid
    }

    private fun request(): String {
        val sessionId = controller.request(hostId)
        app.waitUntil { state is HostSessionState.AwaitingScreenCaptureConsent }
        return sessionId
    }

    /** Approves from the consent notification and runs the service; the controller is told. */
    private fun approve() {
        host.approve(host.openConsentNotification(), "Share Screen")
        share = host.runStarted(ScreenShareService::class.java)
        // The service must tell the controller that the session was accepted before any media
        // messages.
        controller.expect("session:accepted")
    }

    private fun stream(sessionId: String) {
        approve()
        val offer = controller.expect("webrtc:offer").getJSONObject("sdp")
        assertTrue(offer.getString("type") == "offer" && "m=video" in offer.getString("sdp"))
        // The first ICE candidate is on media line "0", which is the video line of the offer.
        assertEquals("0", controller.expect("webrtc:ice-candidate").getJSONObject("candidate").getString("sdpMid"))
        controller.send("webrtc:answer", sessionId, hostId, "sdp" to JSONObject(mapOf("type" to "answer", "sdp" to "v=0\r\na=ice-ufrag:ctrl\r\n")))
        controller.send("webrtc:ice-candidate", sessionId, hostId, "candidate" to JSONObject(mapOf("candidate" to "candidate:1 1 udp 1 127.0.0.1 9 typ host", "sdpMid" to "0", "sdpMLineIndex" to 0)))
        // Once the answer and a candidate are sent back, the screen reports streaming to the
        // requester.
        app.waitFor("Streaming to controller-1")
    }

    @Test
    fun aRequestShowsTheConsentCardAndDecliningRejectsIt() {
        signedIn()
        val sessionId = request()
        app.waitFor("Awaiting capture consent")
        // The request posts notification 1003 on the wake prompt channel.
        val notification = shadowOf(app.app.getSystemService(NotificationManager::class.java)).getNotification(1003)
        assertEquals("zenvolix_wake_prompt", notification.channelId)

        val prompt = host.openConsentNotification()
        app.waitFor("Incoming Screen Share Request")
        assertTrue(app.shown("Controller: controller-1") && app.shown("Session: $sessionId"))
        host.screenshot("consent-card", prompt.get())
        host.press("Decline")
        // Declining sends the rejection reason to the controller over the socket.
        assertEquals("User declined screen share", controller.expect("session:rejected").getString("reason"))
        prompt.pause().stop().destroy()
        app.waitFor("Idle")
        assertEquals(HostSessionState.Idle, state)
    }

    @Test
    fun approvedRequestStreamsUntilStopStreamIsTapped() {
        signedIn()
        val sessionId = request()
        stream(sessionId)
        host.press("Home")
        app.waitFor("Streaming")
        host.press("Zenvolix")
        app.waitFor("Stop Stream")

        // A second request meets a busy host.
        controller.request(hostId)
        // While streaming, a new request is refused at once, with no prompt.
        assertEquals("Host device is already in an active screen share session", controller.expect("session:rejected").getString("reason"))
        // A consent card still open for another request is declined: the stream keeps its state.
        val older = ScreenCapturePromptActivity.createRemoteSessionIntent(app.app, "older-session", "controller-2", "uid-2")
        val prompt = Robolectric.buildActivity(ScreenCapturePromptActivity::class.java, older).setup()
        host.press("Decline")
        prompt.pause().stop().destroy()
        app.waitUntil { true }
        assertTrue(state is HostSessionState.Streaming)

        host.press("Stop Stream")
        assertEquals(sessionId, controller.expect("session:end").getString("sessionId"))
        app.waitFor("Idle")
        // The share service stopped itself, not the test.
        assertTrue(shadowOf(share!!.get()).isStoppedBySelf)
    }

    @Test
    fun theControllersEndStopsTheStreamAndAPendingPrompt() {
        signedIn()
        val streamed = request()
        stream(streamed)
        controller.send("session:end", streamed, hostId)
        app.waitUntil { state == HostSessionState.Idle }
        assertTrue(shadowOf(share!!.get()).isStoppedBySelf)

        // The controller gives up while the consent prompt is still waiting.
        controller.send("session:end", request(), hostId)
        app.waitUntil { state == HostSessionState.Idle }
        // The pending request is dropped too, so no stale prompt stays behind.
        assertNull(HostSessionCoordinator.pendingSession)
    }

    @Test
    fun theLocalTestShowsThePreviewUntilStopped() {
        signedIn(online = false)
        host.press("Local Stream Test")
        // The prompt is built from the activity that Local Stream Test started.
        val prompt = Robolectric.buildActivity(ScreenCapturePromptActivity::class.java, shadowOf(app.app).nextStartedActivity).setup()
        host.approve(prompt, "Start Test")
        share = host.runStarted(ScreenShareService::class.java)
        app.waitFor("Local Preview")
        assertEquals(HostSessionState.LocalTestStreaming, state)

        host.press("Stop Stream")
        app.waitUntil { state == HostSessionState.Idle && !app.shown("Local Preview") }
        assertNull(HostSessionCoordinator.localPreviewTrack.value)
    }

    /** Issue 8 job 6 and issue 9 job 6: the FCM token, and a wake push for an offline host. */
    @Test
    fun aWakePushPromptsAndStreamsToTheRequesterTheServerNames() {
        val uid = signedIn(online = false)
        // Sign-in asked for presence, which the system has not run: the host is offline, so the
        // server keeps the request and pushes its session id.
        generateSequence { shadowOf(app.app).nextStartedService }.count()
        val sessionId = controller.request(hostId)
        val fcm = Robolectric.buildService(ZenvolixFirebaseMessagingService::class.java).create().get()
        val push = { forUid: String ->
            RemoteMessage.Builder("host").setData(mapOf("type" to "WAKE_AND_SHARE", "sessionId" to sessionId, "requesterUid" to forUid)).build()
        }
        // A push naming another requester is ignored and leaves nothing pending.
        fcm.onMessageReceived(push("someone-else"))
        assertNull(HostSessionCoordinator.pendingSession)
        fcm.onMessageReceived(push(uid))
        // The matching push asked for presence again, and running it registers the socket.
        presence = host.runStarted(RemotePresenceService::class.java)
        app.waitFor("Registered")
        app.waitUntil { state is HostSessionState.AwaitingScreenCaptureConsent }
        // The socket's request for the same session prompts no second time.
        val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
        assertEquals("Remote Screen Share Requested", shadowOf(notifications.getNotification(1003)).contentTitle)

        fcm.onNewToken("token-2")
        // A new FCM token is sent to the server record and also stored locally.
        app.waitUntil { host.record(uid, hostId)?.get("fcmToken") == "token-2" }
        assertEquals("token-2", runBlocking { AppPreferences(app.app).getFcmToken() })

        approve()
        // The offer carries the session id that the push delivered.
        assertEquals(sessionId, controller.expect("webrtc:offer").getString("sessionId"))
    }
}
