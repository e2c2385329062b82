package com.zenvolix.host.features.battery

import android.app.NotificationManager
import android.os.BatteryManager.BATTERY_PLUGGED_AC
import com.zenvolix.host.features.battery.TestBattery.app
import com.zenvolix.host.features.battery.TestBattery.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryAlarmTest {

    private val notifications get() = app.getSystemService(NotificationManager::class.java)!!

    private fun title(id: Int) = shadowOf(notifications).getNotification(id)?.extras?.getString("android.title")

    @Before
    fun reset() = TestBattery.resetSingletons()

    @Test
    fun chargeAlarmFiresOnceAtItsLevelAndThermalAlertReArms3DegreesBelow() {
        TestBattery.set(level = 79, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        val repo = BatteryRepository.getInstance(app)
        repo.chargeAlarmPercent = 45 // outside 50..100: never fires
        repo.thermalThresholdCelsius = 42f
        val manager = ChargingSessionManager.getInstance(app)
        val tick = { level: Int, tempTenths: Int ->
            TestBattery.set(level = level, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000, tempTenths = tempTenths)
            manager.onBatteryBroadcast(repo.readCurrentMetrics())
        }
        assertNull(title(4421))
        repo.chargeAlarmPercent = 80
        tick(79, 300)
        assertNull(title(4421))
        tick(80, 300)
        assertEquals("Charge Target Reached (80%)", title(4421))
        notifications.cancelAll()
        tick(81, 300)
        assertNull(title(4421))

        tick(81, 425)
        assertEquals("Thermal Guard Alert (42.5°C)", title(4422))
        notifications.cancelAll()
        tick(81, 395) // still within 3 °C of the threshold
        tick(81, 430)
        assertNull(title(4422))
        tick(81, 385)
        tick(81, 430)
        assertNotNull(title(4422))
    }

    @Test
    fun monitorServiceKeepsAlertsRunningWithoutTheScreenUntilStopped() {
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        val repo = BatteryRepository.getInstance(app)
        BatteryMonitorService.start(app)
        assertEquals(BatteryMonitorService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(BatteryMonitorService::class.java).create().startCommand(0, 1)
        assertTrue(BatteryMonitorService.isRunning.value)
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)

        // Nothing but the service holds the monitoring loop; its next tick sees the heat.
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000, tempTenths = 450)
        assertNotNull(await({ title(4422) }) { it != null })

        BatteryMonitorService.stop(app)
        assertEquals(BatteryMonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        assertFalse(BatteryMonitorService.isRunning.value)
        TestBattery.set(level = 55, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        Thread.sleep(1_500) // longer than one charging tick (1.2 s)
        assertEquals(50, repo.liveState.value.batteryPercent)
    }
}
