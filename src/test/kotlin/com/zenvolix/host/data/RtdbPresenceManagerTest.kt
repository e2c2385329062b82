package com.zenvolix.host.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RtdbPresenceManagerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val db = FirebaseDatabase.getInstance()
    private val manager = RtdbPresenceManager()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun node(path: String): Map<*, *>? =
        db.getReference(path).get().result.getValue(Map::class.java)

    private fun start(uid: String, deviceId: String) = manager.start(
        uid, deviceId, "Desk phone", "default-id", "Pixel", DeviceDetails.collect(ctx), "fcm-1",
        isLocked = false, permissions = PermissionSnapshot(overlayEnabled = true),
    ).also { idle() }

    @Test
    fun recordGoesOnlineWithDetailsFollowsRenamesAndGoesOffline() {
        start("uid-online", "dev-1")
        val path = "/users/uid-online/devices/dev-1"
        val record = node(path)!!
        assertEquals("online_ready", record["status"])
        assertEquals("Desk phone", record["deviceName"])
        assertEquals("fcm-1", record["fcmToken"])
        assertEquals(com.zenvolix.host.BuildConfig.VERSION_NAME, record["appVersion"])
        assertEquals(true, (record["permissions"] as Map<*, *>)["overlayEnabled"])
        assertTrue(record["lastSeen"] is Long)
        assertEquals(RtdbPresenceState.Synced(RtdbDeviceStatus.ONLINE_READY), manager.state.value)

        manager.updateDeviceName("Kitchen tablet")
        idle()
        assertEquals("Kitchen tablet", node(path)!!["deviceName"])

        // A dropped connection runs the onDisconnect hook; the reconnect writes the record again.
        db.goOffline()
        idle()
        assertEquals("offline", node(path)!!["status"])
        db.goOnline()
        idle()
        assertEquals("online_ready", node(path)!!["status"])

        manager.goOfflineAndStop()
        idle()
        assertEquals("offline", node(path)!!["status"])
        assertEquals(RtdbPresenceState.Disconnected, manager.state.value)
    }

    @Test
    fun aNewIdMovesTheRecordAndARemoteMigrationReachesTheListener() {
        start("uid-move", "dev-1")
        manager.removeOldDeviceNode("uid-move", "dev-1")
        start("uid-move", "dev-2")
        assertNull(node("/users/uid-move/devices/dev-1"))
        assertEquals("online_ready", node("/users/uid-move/devices/dev-2")!!["status"])

        val moves = mutableListOf<Pair<String, String?>>()
        manager.setRemoteSyncListener(object : RtdbRemoteSyncListener {
            override fun onRemoteDeviceRemoved() = Unit
            override fun onRemoteDeviceMigrated(newDeviceId: String, newDeviceName: String?) {
                moves += newDeviceId to newDeviceName
            }
            override fun onRemoteDeviceRenamed(newName: String) = Unit
        })
        db.getReference("/users/uid-move/deviceMigrations/dev-2").updateChildren(mapOf("newDeviceId" to "dev-3"))
        idle()
        assertEquals(listOf("dev-3" to null), moves)
        assertNull(node("/users/uid-move/deviceMigrations/dev-2"))

        // Two starts before the first one's check returns (the service syncs on several inputs at
        // once) leave one set of watchers, which a stop removes.
        manager.start("uid-move", "dev-4", "Desk phone", "default-id", "Pixel", DeviceDetails.collect(ctx), "fcm-1", false, PermissionSnapshot())
        start("uid-move", "dev-4")
        manager.goOfflineAndStop()
        db.getReference("/users/uid-move/deviceMigrations/dev-4").updateChildren(mapOf("newDeviceId" to "dev-5"))
        idle()
        assertEquals(listOf("dev-3" to null), moves)
    }
}
