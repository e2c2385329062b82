package com.zenvolix.host.features.battery

import android.app.NotificationManager
import android.content.Intent
import android.os.BatteryManager.BATTERY_PLUGGED_AC
import android.os.BatteryManager.BATTERY_PLUGGED_USB
import android.os.PowerManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.zenvolix.host.core.adb.waitFor
import com.zenvolix.host.ui.screens.StudioAppDriver
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

/**
 * Battery jobs 1–6, each from MainActivity on a battery the test plays. The session code reads
 * System.currentTimeMillis; instrumenting the package puts it on Robolectric's clock, so the
 * 30-second and per-minute rules are crossed by advancing that clock. The monitoring loop itself
 * ticks in real time (1.2 s charging, 2.8 s on battery).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h2000dp-xhdpi", instrumentedPackages = ["com.zenvolix.host.features.battery"])
class BatteryAppTest {

    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = StudioAppDriver(rule)
    private val sessions get() = File(app.app.filesDir, "battery_charging_sessions.json")
    private val notifications get() = app.app.getSystemService(NotificationManager::class.java)!!

    @After
    fun close() { app.close() }

    private fun has(part: String) = rule.onAllNodesWithText(part, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun title(id: Int) = shadowOf(notifications).getNotification(id)?.extras?.getString("android.title")

    /** A fresh store and battery state, design capacity 5,000 mAh; then Battery from Home. */
    private fun open(reset: Boolean = true) {
        if (reset) {
            app.freshStore(onboardingDone = true)
            TestBattery.resetSingletons()
            app.app.getSharedPreferences("studio_battery_prefs", 0).edit().putInt("design_capacity_mah", 5000).commit()
        }
        app.start()
        app.waitFor("Access & Privileges")
        rule.onAllNodesWithText("Battery").onLast().performClick()
        app.waitFor("Background guard")
    }

    // Tab names repeat as row labels ("Health"); the dock's item is the clickable one.
    private fun dock(label: String) {
        rule.onNode(hasText(label) and hasClickAction()).performClick()
        rule.mainClock.advanceTimeBy(600)
    }

    private fun power(action: String, plugged: Int, level: Int = 40) {
        TestBattery.set(level = level, plugged = plugged, currentUa = 1_800_000)
        app.app.sendBroadcast(Intent(action))
    }

    /** Sends a reading, waits until the Live tab shows it, then one more tick of the loop. */
    private fun tick(level: Int, tempTenths: Int) {
        TestBattery.set(level = level, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000, tempTenths = tempTenths)
        app.waitUntil { app.shown("$level%") && app.shown("${tempTenths / 10}.${tempTenths % 10} °C") }
        Thread.sleep(1_300)
        app.waitUntil { true }
    }

    private fun slide(index: Int, to: Float) {
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(to) }
        rule.mainClock.advanceTimeBy(300)
    }

    @Test
    fun liveTabFollowsTheBatteryItIsSent() {
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 1_500_000, tempTenths = 315)
        open()
        // 1,500,000 is past the 9,999 auto limit, so it reads as µA: 1,500 mA, 3.8 V × 1.5 A.
        for (text in listOf("50%", "Charging · AC Charger", "Trickle · 5.7 W", "5.7 W", "1500 mA", "3.80 V", "31.5 °C")) {
            assertTrue(text, app.shown(text))
        }
        assertTrue(app.shown("Time to 80%") && app.shown("1 h 0 min") && app.shown("2 h 5 min"))
        app.waitUntil { app.shown("Last 3 readings · peak 5.7 W") }
        app.screenshot("battery-live")

        TestBattery.set(level = 60, plugged = BATTERY_PLUGGED_USB, currentUa = 5_000_000)
        app.waitFor("Fast Charge · 19.0 W")
        assertTrue(app.shown("Charging · USB Port") && app.shown("60%"))
    }

    @Test
    fun chargingSessionIsKeptInHistoryAcrossRestartsAndCleared() {
        // A full history of 100 older sessions.
        sessions.writeText(JSONArray((1..100).map { JSONObject().put("sessionId", "old$it") }).toString())
        TestBattery.set(level = 40)
        open()
        power(Intent.ACTION_POWER_CONNECTED, BATTERY_PLUGGED_AC)
        app.waitFor("Charging Session")
        assertTrue(app.shown("1 every 5 min"))

        // 1,800 mA for 60 s is 30 mAh (and a little more for the seconds the test itself takes).
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        TestBattery.set(level = 41, plugged = BATTERY_PLUGGED_AC, currentUa = 1_800_000)
        app.waitUntil { has("+1% · 3") }
        power(Intent.ACTION_POWER_DISCONNECTED, 0, level = 41)
        dock("History")
        app.waitFor("101 sessions, newest first")
        assertTrue(app.shown("40% → 41% · AC Charger"))

        // Reopened in a new process, the file gives back the newest 100.
        app.waitUntil { sessions.readText().contains("\"endBatteryPercent\": 41") }
        app.close()
        TestBattery.resetSingletons()
        open(reset = false)
        dock("History")
        app.waitFor("100 sessions, newest first")
        assertTrue(app.shown("40% → 41% · AC Charger"))
        app.tap("Clear")
        app.waitFor("0 sessions, newest first")
        assertFalse(sessions.exists())
    }

    @Test
    fun healthFromDesignCapacityAndSessionsWearPerTargetAndDischargeStats() {
        // One logged session: 1,800 mAh for 40 % is 4,500 mAh for a full charge.
        sessions.writeText(
            JSONArray().put(
                JSONObject().put("sessionId", "s").put("startTime", 0).put("endTime", 3_600_000)
                    .put("startBatteryPercent", 20).put("endBatteryPercent", 60)
                    .put("energyMahGained", 1800).put("cycleWear", 0.05)
            ).toString()
        )
        // 500 mA discharging.
        TestBattery.set(level = 80, currentUa = -500_000)
        open()
        dock("Health")
        rule.onNode(hasSetTextAction()).performTextReplacement("6000")
        app.tap("Set")
        app.waitFor("6000 mAh")
        assertTrue(app.shown("75%") && app.shown("4500 mAh") && app.shown("Estimated health"))
        for (wear in listOf("0.13", "0.19", "0.4", "0.98")) assertTrue(wear, app.shown("$wear cycles"))

        // Screen on for 4 minutes and one percent, then off for 6 and one more.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        TestBattery.set(level = 79, currentUa = -500_000)
        app.waitUntil { has("500 mA · 4 min") }
        shadowOf(app.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        app.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        app.waitUntil { true }
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        TestBattery.set(level = 78, currentUa = -500_000)
        app.waitUntil { has("500 mA · 6 min") }
        assertTrue(app.shown("Measured on this device"))
        app.tap("Reset")
        app.waitFor("Estimated until a minute of use is measured")

        // The learned capacity outlives the history until a recalibration.
        dock("History")
        app.tap("Clear")
        dock("Health")
        app.waitFor("4500 mAh")
        app.tap("Recalibrate")
        app.waitUntil { app.shown("Not calibrated yet") && app.shown("100%") }
    }

    @Test
    fun bellSheetSetsTheChargeAlarmAndTheThermalAlertReArms3DegreesBelow() {
        TestBattery.set(level = 70, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        open()
        rule.onNodeWithContentDescription("Battery alarm").performClick()
        app.waitFor("Battery Alarms")
        slide(0, 85f)
        slide(1, 40f)
        app.waitFor("Charge alarm at 85%")
        app.waitFor("At or above 40 °C")

        tick(84, 300)
        assertNull(title(4421))
        tick(85, 300)
        assertEquals("Charge Target Reached (85%)", title(4421))
        notifications.cancelAll()
        tick(86, 300)
        assertNull(title(4421))

        tick(86, 405)
        assertEquals("Thermal Guard Alert (40.5°C)", title(4422))
        notifications.cancelAll()
        tick(86, 380) // still within 3 °C of the threshold
        tick(86, 410)
        assertNull(title(4422))
        tick(86, 365)
        tick(86, 410)
        assertEquals("Thermal Guard Alert (41.0°C)", title(4422))
    }

    @Test
    fun settingsDualCellCurrentUnitAndLoggingIntervalChangeTheLiveTab() {
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 8000)
        open()
        // Under 10,000 auto reads mA.
        assertTrue(app.shown("8000 mA") && app.shown("Single-Cell · pack 3.80 V") && app.shown("1 every 5 min"))
        rule.onNodeWithContentDescription("Settings").performClick()
        app.waitFor("Dual-cell mode")
        app.tap("Dual-cell mode")
        app.tap("µA")
        app.tap("10 min")
        dock("Back")
        // 8,000 µA is 8 mA, doubled for two cells.
        app.waitFor("16 mA")
        assertTrue(app.shown("2S Dual-Cell · pack 7.60 V"))

        // The interval is read when the next session starts.
        power(Intent.ACTION_POWER_DISCONNECTED, 0)
        app.waitUntil { !app.shown("Charging Session") }
        power(Intent.ACTION_POWER_CONNECTED, BATTERY_PLUGGED_AC)
        app.waitFor("1 every 10 min")
    }

    @Test
    fun backgroundGuardKeepsAlertsRunningWithTheAppClosedUntilStopped() {
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        open()
        rule.onNode(isToggleable()).performClick()
        assertEquals(BatteryMonitorService::class.java.name, shadowOf(app.app).nextStartedService.component!!.className)
        val service = Robolectric.buildService(BatteryMonitorService::class.java).create()
        app.waitUntil { true }
        rule.onNode(isToggleable()).assertIsOn()

        // With the app closed only the service holds the monitoring loop; its next tick sees the heat.
        app.close()
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000, tempTenths = 450)
        waitFor { title(4422) != null }

        open(reset = false)
        rule.onNode(isToggleable()).performClick()
        assertEquals(BatteryMonitorService::class.java.name, shadowOf(app.app).nextStoppedService.component!!.className)
        service.destroy()
        app.waitUntil { true }
        rule.onNode(isToggleable()).assertIsOff()
        app.close()
        TestBattery.set(level = 55, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        Thread.sleep(1_500) // longer than one charging tick
        assertEquals(50, BatteryRepository.getInstance(app.app).liveState.value.batteryPercent)
    }
}
