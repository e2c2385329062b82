package com.zenvolix.host.fcm

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import com.zenvolix.host.data.AppPreferences
import com.zenvolix.host.data.DeviceDetails
import com.zenvolix.host.data.PermissionSnapshot
import com.zenvolix.host.service.RemotePresenceService
import com.zenvolix.host.session.HostSessionCoordinator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZenvolixFirebaseMessagingServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val service = Robolectric.buildService(ZenvolixFirebaseMessagingService::class.java).create().get()

    @Test
    fun aNewTokenIsSavedAndWrittenToThePresenceRecord() {
        HostSessionCoordinator.rtdbPresenceManager.start(
            "uid-fcm", "dev-fcm", "Phone", "dev-fcm", "Phone", DeviceDetails.collect(ctx), "old-token",
            isLocked = false, permissions = PermissionSnapshot(),
        )
        shadowOf(Looper.getMainLooper()).idle()
        service.onNewToken("new-token")
        val ref = FirebaseDatabase.getInstance().getReference("/users/uid-fcm/devices/dev-fcm/fcmToken")
        val deadline = System.currentTimeMillis() + 10_000
        while (ref.get().result.getValue(String::class.java) != "new-token" && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals("new-token", ref.get().result.getValue(String::class.java))
        assertEquals("new-token", runBlocking { AppPreferences(ctx).getFcmToken() })
        HostSessionCoordinator.rtdbPresenceManager.goOfflineAndStop()
    }

    @Test
    fun aWakePushForTheSignedInUserStartsPresenceAndPostsThePrompt() {
        val uid = FirebaseAuth.getInstance()
            .createUserWithEmailAndPassword("wake@example.com", "secret-pass").result.user!!.uid
        val push = { forUid: String ->
            RemoteMessage.Builder("host").setData(
                mapOf("type" to "WAKE_AND_SHARE", "sessionId" to "session-$forUid", "requesterUid" to forUid)
            ).build()
        }
        service.onMessageReceived(push("someone-else"))
        assertEquals(null, shadowOf(ctx as android.app.Application).nextStartedService)

        service.onMessageReceived(push(uid))
        assertEquals(RemotePresenceService::class.java.name, shadowOf(ctx as android.app.Application).nextStartedService.component?.className)
        assertEquals(uid, HostSessionCoordinator.pendingSession?.requesterUid)
        assertNotNull(shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1003))
        FirebaseAuth.getInstance().signOut()
    }
}
