package com.zenvolix.host.features.battery

import android.content.Intent
import android.os.Looper
import com.zenvolix.host.features.battery.TestBattery.app
import androidx.lifecycle.ViewModelStore
import com.zenvolix.host.features.battery.TestBattery.await
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class BatteryHealthTest {

    @Before
    fun reset() = TestBattery.resetSingletons()

    @Test
    fun healthComesFromDesignCapacityAndHistoryUntilRecalibrated() {
        // One logged session: 1,800 mAh for 40 % is 4,500 mAh for a full charge.
        File(app.filesDir, "battery_charging_sessions.json").writeText(
            JSONArray().put(
                JSONObject().put("sessionId", "s").put("startTime", 0).put("endTime", 3_600_000)
                    .put("startBatteryPercent", 20).put("endBatteryPercent", 60)
                    .put("energyMahGained", 1800).put("cycleWear", 0.05)
            ).toString()
        )
        TestBattery.set(level = 60)
        val store = ViewModelStore()
        val vm = TestBattery.viewModel(store)
        vm.setDesignCapacity(5000)
        await({ vm.pastSessions.value }) { it.isNotEmpty() }
        vm.getHealthState().let {
            assertEquals(5000, it.designCapacityMah)
            assertEquals(4500, it.estimatedCapacityMah)
            assertEquals(90, it.healthPercentage)
            assertEquals(1, it.benchmarkSessionsCount)
            assertEquals(0.1, it.cumulativeWear, 0.0)
        }
        // The learned capacity is stored, so it outlives the history until a recalibration.
        vm.clearSessionHistory()
        await({ vm.pastSessions.value }) { it.isEmpty() }
        assertEquals(4500, vm.getHealthState().estimatedCapacityMah)
        vm.recalibrateHealth()
        assertTrue(vm.isCalibrating.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertFalse(vm.isCalibrating.value)
        vm.getHealthState().let {
            assertEquals(5000, it.estimatedCapacityMah)
            assertEquals(100, it.healthPercentage)
            assertFalse(it.isCalibrated)
        }
        store.clear()
    }

    @Test
    fun wearGrowsWithTheChargeTargetFrom20Percent() {
        val wear = listOf(75, 80, 90, 100).map { BatteryWearCalculator.calculateWear(20, it) }
        assertEquals(listOf(0.13, 0.19, 0.4, 0.98), wear)
        assertEquals(0.0, BatteryWearCalculator.calculateWear(80, 80), 0.0)
        assertEquals(0.0, BatteryWearCalculator.calculateWear(90, 40), 0.0)
    }

    @Test
    fun dischargeIsSplitByScreenStateAndResets() {
        // 500 mA discharging, screen on for 4 minutes and one percent, then off for 6 and one more.
        TestBattery.set(level = 80, currentUa = -500_000)
        val repo = BatteryRepository.getInstance(app)
        val manager = ChargingSessionManager.getInstance(app)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        TestBattery.set(level = 79, currentUa = -500_000)
        manager.onBatteryBroadcast(repo.readCurrentMetrics())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        TestBattery.set(level = 78, currentUa = -500_000)
        manager.onBatteryBroadcast(repo.readCurrentMetrics())

        repo.getDischargeStats().let {
            assertTrue(it.hasMeasuredData)
            assertEquals(4, it.screenOnMinutes)
            assertEquals(6, it.screenOffMinutes)
            assertEquals(500.0, it.screenOnCurrentMa, 0.0)
            assertEquals(15.0, it.screenOnDrainPercentPerHour, 0.0)
            assertEquals(10.0, it.screenOffDrainPercentPerHour, 0.0)
        }
        repo.resetDischargeStats()
        repo.getDischargeStats().let {
            assertFalse(it.hasMeasuredData)
            assertEquals(0, it.screenOnMinutes)
        }
    }
}
