package com.zenvolix.host

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZenvolixApplicationTest {

    @Test
    fun startupCreatesTheSixChannelsAndFirebase() {
        val app = ApplicationProvider.getApplicationContext<ZenvolixApplication>()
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
