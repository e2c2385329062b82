package com.zenvolix.host.features.battery

import android.os.BatteryManager.BATTERY_PLUGGED_AC
import android.os.BatteryManager.BATTERY_PLUGGED_USB
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelStore
import com.zenvolix.host.features.battery.TestBattery.app
import com.zenvolix.host.features.battery.TestBattery.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryLiveTest {

    private val store = ViewModelStore()
    private lateinit var vm: BatteryViewModel

    @Before
    fun setUp() {
        TestBattery.resetSingletons()
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 1_500_000, tempTenths = 315)
        vm = TestBattery.viewModel(store)
        vm.setDesignCapacity(5000)
    }

    @After
    fun tearDown() = store.clear()

    @Test
    fun liveStateFollowsTheBatteryItIsSent() {
        // The view model's monitoring loop fills the power chart on its first tick.
        await({ vm.powerSamples.value }) { it.isNotEmpty() }
        val live = vm.liveState.value
        assertEquals(50, live.batteryPercent)
        assertEquals(true, live.isCharging)
        assertEquals("AC Charger", live.pluggedSource)
        assertEquals(31.5, live.temperatureCelsius, 0.0)
        assertEquals(3.8, live.voltageVolts, 0.0)
        // 1,500,000 is past the 9,999 auto limit, so it reads as µA: 1,500 mA, 3.8 V × 1.5 A.
        assertEquals(1500.0, live.currentMa, 0.0)
        assertEquals(5.7, live.wattage, 0.0)
        assertEquals("Trickle · 5.7 W", live.chargeSpeedCategory)
        // 30 % of 5,000 mAh at 1,500 mA to the 80 % alarm; 50 % at 80 % of the rate to full.
        assertEquals(60, live.estimatedTimeToTargetMinutes)
        assertEquals(125, live.estimatedTimeToFullMinutes)

        TestBattery.set(level = 60, plugged = BATTERY_PLUGGED_USB, currentUa = 5_000_000)
        val next = await({ vm.liveState.value }) { it.batteryPercent == 60 }
        assertEquals("USB Port", next.pluggedSource)
        assertEquals("Fast Charge · 19.0 W", next.chargeSpeedCategory)
    }

    @Test
    fun timesToTargetAndFullNeedMoreThan150MaAndRoomToCharge() {
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 150)
        BatteryRepository.getInstance(app).readCurrentMetrics().let {
            assertNull(it.estimatedTimeToTargetMinutes)
            assertNull(it.estimatedTimeToFullMinutes)
        }
        TestBattery.set(level = 85, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        BatteryRepository.getInstance(app).readCurrentMetrics().let {
            assertNull(it.estimatedTimeToTargetMinutes)
            assertEquals(56, it.estimatedTimeToFullMinutes)
        }
        TestBattery.set(level = 100, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        assertNull(BatteryRepository.getInstance(app).readCurrentMetrics().estimatedTimeToFullMinutes)
    }

    @Test
    fun dualCellCurrentUnitAndLoggingIntervalSettingsChangeWhatIsShown() {
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 800)
        vm.setDualCellMode(true)
        vm.liveState.value.let {
            assertEquals("2S Dual-Cell", it.batteryConfiguration)
            assertEquals(7.6, it.packVoltageVolts, 0.0)
            assertEquals(1600.0, it.currentMa, 0.0)
        }
        vm.setDualCellMode(false)
        assertEquals(800.0, vm.liveState.value.currentMa, 0.0)
        vm.setCurrentUnitMode(2)
        assertEquals(0.8, vm.liveState.value.currentMa, 0.0)

        // The interval is read when the next session starts.
        vm.setLoggingInterval(10)
        for (action in listOf(Intent.ACTION_POWER_DISCONNECTED, Intent.ACTION_POWER_CONNECTED)) {
            app.sendBroadcast(Intent(action))
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(10, vm.activeSession.value!!.intervalMinutes)
    }
}
