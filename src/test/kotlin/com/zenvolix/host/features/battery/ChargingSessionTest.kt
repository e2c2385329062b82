package com.zenvolix.host.features.battery

import android.content.Intent
import android.os.BatteryManager.BATTERY_PLUGGED_AC
import android.os.Looper
import com.zenvolix.host.features.battery.TestBattery.app
import com.zenvolix.host.features.battery.TestBattery.await
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The session code reads System.currentTimeMillis; instrumenting its package puts that on
 * Robolectric's clock, so the 30-second rule is crossed by advancing the clock, not by sleeping.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zenvolix.host.features.battery"])
class ChargingSessionTest {

    private val file get() = File(app.filesDir, "battery_charging_sessions.json")

    @Before
    fun reset() = TestBattery.resetSingletons()

    private fun power(action: String, plugged: Int) {
        TestBattery.set(level = 40, plugged = plugged, currentUa = 1_800_000)
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pluggingInRecordsASessionThatHistoryKeepsAcrossRestartsUntilCleared() {
        // A full history of 100 older sessions, newest first.
        file.writeText(JSONArray((1..100).map { JSONObject().put("sessionId", "old$it") }).toString())
        TestBattery.set(level = 40)
        val manager = ChargingSessionManager.getInstance(app)
        await({ manager.pastSessions.value.size }) { it == 100 }

        // A plug blip under 30 s is not kept.
        power(Intent.ACTION_POWER_CONNECTED, BATTERY_PLUGGED_AC)
        power(Intent.ACTION_POWER_DISCONNECTED, 0)
        assertEquals(100, manager.pastSessions.value.size)

        power(Intent.ACTION_POWER_CONNECTED, BATTERY_PLUGGED_AC)
        val started = manager.activeSession.value!!
        assertEquals(40, started.startBatteryPercent)
        assertEquals("AC Charger", started.chargerType)
        assertEquals(1, started.snapshots.size)

        // 1,800 mA for 60 s is 30 mAh.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        TestBattery.set(level = 41, plugged = BATTERY_PLUGGED_AC, currentUa = 1_800_000)
        manager.onBatteryBroadcast(BatteryRepository.getInstance(app).readCurrentMetrics())
        assertEquals(30, manager.activeSession.value!!.energyMahGained)

        power(Intent.ACTION_POWER_DISCONNECTED, 0)
        assertNull(manager.activeSession.value)
        val kept = manager.pastSessions.value.first()
        assertEquals(101, manager.pastSessions.value.size)
        assertEquals(41, kept.endBatteryPercent)
        assertEquals(30, kept.energyMahGained)

        // After a restart the file gives back the newest 100.
        await({ runCatching { JSONArray(file.readText()).getJSONObject(0).getString("sessionId") }.getOrNull() }) {
            it == kept.sessionId
        }
        TestBattery.resetSingletons()
        val restarted = ChargingSessionManager.getInstance(app)
        val history = await({ restarted.pastSessions.value }) { it.size == 100 }
        assertEquals(kept.sessionId, history.first().sessionId)
        assertEquals(30, history.first().energyMahGained)

        restarted.clearHistory()
        await({ restarted.pastSessions.value }) { it.isEmpty() }
        assertEquals(emptyList<ChargingSession>(), restarted.pastSessions.value)
        assertFalse(file.exists())
    }
}
