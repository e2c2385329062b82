/*
 * Tests the battery rules one level below the screens: BatteryWearCalculator.calculateWear on its
 * own, and BatteryRepository.readCurrentMetrics fed by TestBattery's sticky broadcast and
 * BatteryManager properties. The repository tests call resetSingletons first, so getInstance
 * builds a repository on this test's application and its current readings, not one kept from an
 * earlier test.
 */
package com.zenvolix.host.features.battery

import android.os.BatteryManager.BATTERY_PLUGGED_AC
import com.zenvolix.host.features.battery.TestBattery.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wear and time-to-full rules the Live and Health tabs show. */
@RunWith(RobolectricTestRunner::class)
class BatteryRulesTest {

    @Test
    fun wearGrowsWithTheChargeTargetFrom20Percent() {
        // Every session here starts at 20% and only the target changes, so the four values must
        // rise with the target.
        val wear = listOf(75, 80, 90, 100).map { BatteryWearCalculator.calculateWear(20, it) }
        assertEquals(listOf(0.13, 0.19, 0.4, 0.98), wear)
        // A target equal to the start (80 to 80) and a target below it (90 to 40) both add no
        // wear.
        assertEquals(0.0, BatteryWearCalculator.calculateWear(80, 80), 0.0)
        assertEquals(0.0, BatteryWearCalculator.calculateWear(90, 40), 0.0)
    }

    @Test
    fun timesToTargetAndFullNeedMoreThan150MaAndRoomToCharge() {
        // Must run before getInstance, or the repository made in an earlier test would be
        // returned.
        TestBattery.resetSingletons()
        val repo = BatteryRepository.getInstance(app)
        repo.designCapacityMah = 5000
        // 150 reads as mA, since it is under the 10,000 auto limit, and the rule needs more than
        // 150 mA, so both times stay null.
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 150)
        repo.readCurrentMetrics().let {
            assertNull(it.estimatedTimeToTargetMinutes)
            assertNull(it.estimatedTimeToFullMinutes)
        }
        // 30 % of 5,000 mAh at 1,500 mA to the 80 % alarm; 50 % at 80 % of the rate to full.
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 1_500_000)
        repo.readCurrentMetrics().let {
            assertEquals(60, it.estimatedTimeToTargetMinutes)
            assertEquals(125, it.estimatedTimeToFullMinutes)
        }
        // At 85% the level is past the 80% target, so only time to full is given: 15% of 5,000 mAh
        // is 750 mAh at 800 mA (80% of 1,000), 56.25 minutes, shown as 56.
        TestBattery.set(level = 85, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        repo.readCurrentMetrics().let {
            assertNull(it.estimatedTimeToTargetMinutes)
            assertEquals(56, it.estimatedTimeToFullMinutes)
        }
        // A full battery has no room to charge, so there is no time to full even with current
        // flowing.
        TestBattery.set(level = 100, plugged = BATTERY_PLUGGED_AC, currentUa = 1_000_000)
        assertNull(repo.readCurrentMetrics().estimatedTimeToFullMinutes)
    }

    @Test
    fun aMeasured2SPackCountsItsWholeVoltageInTheWattage() {
        // A fresh repository also leaves dual-cell mode off, so the 15.2 W can only come from the
        // measured 7.6 V times 2.0 A.
        TestBattery.resetSingletons()
        // 7.6 V at 2,000 mA with the dual-cell toggle off: 15.2 W.
        TestBattery.set(level = 50, plugged = BATTERY_PLUGGED_AC, currentUa = 2_000_000, millivolts = 7600)
        assertEquals(15.2, BatteryRepository.getInstance(app).readCurrentMetrics().wattage, 0.01)
    }
}
