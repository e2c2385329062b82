package com.zenvolix.host.session

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.service.ScreenShareService
import com.zenvolix.host.signaling.IncomingSessionEvent
import com.zenvolix.host.signaling.WebRtcAnswerEvent
import com.zenvolix.host.signaling.WebRtcIceCandidateEvent
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

@RunWith(RobolectricTestRunner::class)
class ScreenShareSessionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val state get() = HostSessionCoordinator.sessionState.value

    @After
    fun endSession() = HostSessionCoordinator.requestStopActiveSession(notifyPeer = false)

    @Test
    fun approvedRequestOffersAndStreamsOnceAnswered() {
        request("s-1")
        answerPrompt(ScreenCapturePromptActivity.createRemoteSessionIntent(app, "s-1", CONTROLLER, "uid-1"), grantedProjection())
        startScreenShareService()
        waitFor("the offer") { (state as? HostSessionState.Connecting)?.stage == "Waiting for the controller's answer..." }

        HostSessionCoordinator.dispatchRemoteAnswer(
            WebRtcAnswerEvent("s-1", CONTROLLER, SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\na=ice-ufrag:ctrl\r\n"))
        )
        HostSessionCoordinator.dispatchRemoteIceCandidate(
            WebRtcIceCandidateEvent("s-1", CONTROLLER, IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"))
        )
        waitFor("streaming") { state is HostSessionState.Streaming }
        assertEquals(PeerConnection.PeerConnectionState.CONNECTED, (state as HostSessionState.Streaming).peerState)
    }

    @Test
    fun declinedOrEndedRequestReturnsToIdle() {
        request("s-2")
        answerPrompt(ScreenCapturePromptActivity.createRemoteSessionIntent(app, "s-2", CONTROLLER, "uid-1"), null)
        assertEquals(HostSessionState.Idle, state)
        assertNull(HostSessionCoordinator.pendingSession)

        // The controller gives up while the consent dialog is still open.
        request("s-3")
        HostSessionCoordinator.dispatchRemoteSessionEnd("s-3")
        assertEquals(HostSessionState.Idle, state)
    }

    @Test
    fun localTestShowsThePreviewUntilStopped() {
        answerPrompt(ScreenCapturePromptActivity.createLocalTestIntent(app), grantedProjection())
        startScreenShareService()
        waitFor("the local test") { state == HostSessionState.LocalTestStreaming }
        assertNotNull(HostSessionCoordinator.localPreviewTrack.value)

        HostSessionCoordinator.requestStopActiveSession()
        assertEquals(HostSessionState.Idle, state)
        assertNull(HostSessionCoordinator.localPreviewTrack.value)
    }

    private fun request(sessionId: String) {
        HostSessionCoordinator.onSocketIncomingSession(IncomingSessionEvent(sessionId, CONTROLLER, "uid-1"))
        assertEquals(HostSessionState.AwaitingScreenCaptureConsent(sessionId, CONTROLLER), state)
    }

    // Opens the consent activity and answers the system dialog it launches: granted with a
    // projection token, or dismissed when there is none.
    private fun answerPrompt(prompt: Intent, projection: Intent?) {
        val activity = Robolectric.buildActivity(ScreenCapturePromptActivity::class.java, prompt).setup().get()
        val dialog = shadowOf(activity).nextStartedActivityForResult
        val resultCode = if (projection != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
        shadowOf(activity).receiveResult(dialog.intent, resultCode, projection)
    }

    private fun startScreenShareService() {
        val intent = shadowOf(app).nextStartedService
        Robolectric.buildService(ScreenShareService::class.java, intent).create().startCommand(0, 1)
    }

    // What the system's consent dialog returns: a MediaProjection token. Its binder plays the
    // system's projection service, answering each call with a neutral value.
    private fun grantedProjection(): Intent {
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, _ ->
            when (method.returnType) {
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        val token = object : Binder() {
            override fun queryLocalInterface(descriptor: String) = projection
        }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what; state is $state" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private companion object {
        const val CONTROLLER = "controller-1"
    }
}
