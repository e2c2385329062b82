package com.zenvolix.host.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.signaling.IncomingSessionEvent
import com.zenvolix.host.signaling.WebRtcAnswerEvent
import com.zenvolix.host.signaling.WebRtcIceCandidateEvent
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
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
        runStartedScreenShareService()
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
        runStartedScreenShareService()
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


    private companion object {
        const val CONTROLLER = "controller-1"
    }
}
