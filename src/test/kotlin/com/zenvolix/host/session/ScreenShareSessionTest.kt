package com.zenvolix.host.session

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.zenvolix.host.ui.ScreenCapturePromptActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenShareSessionTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val state get() = HostSessionCoordinator.sessionState.value

    @After
    fun endSession() = HostSessionCoordinator.requestStopActiveSession(notifyPeer = false)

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
}
