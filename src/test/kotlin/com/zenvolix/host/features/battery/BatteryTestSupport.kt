package com.zenvolix.host.features.battery

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * The device's battery as Android reports it: the sticky ACTION_BATTERY_CHANGED broadcast and
 * BatteryManager's current and charge-counter properties.
 */
internal object TestBattery {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun set(
        level: Int,
        plugged: Int = 0,
        currentUa: Int = 0,
        tempTenths: Int = 300,
        millivolts: Int = 3800,
        counterUah: Long = 0L,
    ) {
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(
                    BatteryManager.EXTRA_STATUS,
                    if (plugged != 0) BatteryManager.BATTERY_STATUS_CHARGING else BatteryManager.BATTERY_STATUS_DISCHARGING
                )
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tempTenths)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
        )
        val manager = shadowOf(app.getSystemService(BatteryManager::class.java))
        manager.setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, currentUa)
        manager.setLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER, counterUah)
    }

    /**
     * The repository and the session manager are process-wide singletons, while Robolectric gives
     * every test a fresh application; they are made again on it, so each test starts as the app
     * does (the app asks with applicationContext, which Robolectric leaves on the first test's).
     */
    fun resetSingletons() {
        for ((type, field) in listOf(BatteryRepository::class.java to "instance", ChargingSessionManager::class.java to "INSTANCE")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        ChargingSessionManager.getInstance(app)
    }
}
