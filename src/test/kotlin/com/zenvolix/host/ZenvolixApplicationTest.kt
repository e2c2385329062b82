package com.zenvolix.host

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

@RunWith(RobolectricTestRunner::class)
class ZenvolixApplicationTest {

    // Robolectric installs Conscrypt itself unless told not to; off, only step [2] can put it first.
    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF)
    fun startupInstallsConscryptFirstAndCreatesTheSixChannelsAndFirebase() {
        val app = ApplicationProvider.getApplicationContext<ZenvolixApplication>()
        // Step [2] fails silently where the pinned Conscrypt has no native library for the machine.
        assertEquals("Conscrypt", Security.getProviders().first().name)
        val channels = app.getSystemService(NotificationManager::class.java)!!.notificationChannels
        assertEquals(
            setOf(
                ZenvolixApplication.CHANNEL_PRESENCE,
                ZenvolixApplication.CHANNEL_SCREEN_SHARE,
                ZenvolixApplication.CHANNEL_WAKE_PROMPT,
                ZenvolixApplication.CHANNEL_AUDIO_MATRIX,
                ZenvolixApplication.CHANNEL_ADB_BRIDGE,
                ZenvolixApplication.CHANNEL_BATTERY_ALERT,
            ),
            channels.map { it.id }.toSet(),
        )
        assertEquals(
            NotificationManager.IMPORTANCE_HIGH,
            channels.first { it.id == ZenvolixApplication.CHANNEL_WAKE_PROMPT }.importance,
        )
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
    }
}
