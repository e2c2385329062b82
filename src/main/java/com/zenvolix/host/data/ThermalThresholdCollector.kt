package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThermalThresholdCollector<T>(private val unsafeFlow: FlowCollector<Float>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        value as Preferences

        var v = (value[AppPreferences.KEY_BATTERY_THERMAL_THRESHOLD]) ?: (42f)
        // Stored values are clamped too: 60 emits 52, unset emits 42.
        v = (v.coerceIn(36f, 52f))
        unsafeFlow.emit(v)
    }
}
