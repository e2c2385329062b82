package com.zenvolix.host.service

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.session.HostSessionCoordinator
import com.zenvolix.host.signaling.SocketConnectionState
import com.zenvolix.host.signaling.ZenvolixServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemotePresenceServiceTest {
    companion object {
        @get:ClassRule @JvmStatic val server = ZenvolixServerRule()
    }

    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    /** Runs main-thread work (collectors, listeners) until the condition holds or 15 s pass. */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(true, condition())
    }

    @Test
    fun goingOnlineWritesTheRecordAndRegistersTheSocketAndStoppingGoesOffline() {
        val uid = FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("presence@example.com", "secret-pass").result.user!!.uid
        runBlocking {
            AppPreferences(ctx).setServerBaseUrl(server.baseUrl)
            AppPreferences(ctx).setDeviceId("desk-phone")
        }
        val record = { FirebaseDatabase.getInstance().getReference("/users/$uid/devices/desk-phone").get().result.getValue(Map::class.java) }
        val socket = HostSessionCoordinator.socketSignalingClient

        val service = Robolectric.buildService(RemotePresenceService::class.java).create()
        val notificationText = {
            shadowOf(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1001)).contentText
        }
        idleUntil {
            socket.state.value == SocketConnectionState.Registered && record()?.get("status") == "online_ready" &&
                notificationText() == "Literally Anywhere \u00b7 Connected & ready"
        }
        assertEquals("desk-phone", record()!!["deviceId"])

        service.destroy()
        idleUntil { record()?.get("status") == "offline" }
        assertEquals(SocketConnectionState.Disconnected, socket.state.value)
        FirebaseAuth.getInstance().signOut()
    }
}
