/*
 * Emits the battery thermal threshold from each preferences snapshot, clamped to 36–52.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThermalThresholdCollector(private val downstream: FlowCollector<Float>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // An unset key gives 42; a stored 60 emits 52.
        downstream.emit((value[AppPreferences.KEY_BATTERY_THERMAL_THRESHOLD] ?: 42f).coerceIn(36f, 52f))
    }
}
