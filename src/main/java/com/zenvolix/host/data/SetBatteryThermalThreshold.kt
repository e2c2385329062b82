/*
 * Saves a Celsius threshold clamped to 36–52, so 60f is stored as 52f.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBatteryThermalThreshold(prefs: MutablePreferences, celsius: Float) {
    prefs[AppPreferences.KEY_BATTERY_THERMAL_THRESHOLD] = celsius.coerceIn(36f, 52f)
}
