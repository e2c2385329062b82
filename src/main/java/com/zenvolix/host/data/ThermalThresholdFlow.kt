/*
 * Exposes the thermal threshold as a flow: each collection subscribes to the DataStore data and
 * passes every snapshot through ThermalThresholdCollector, which clamps it.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

val AppPreferences.thermalThresholdFlow: Flow<Float> get() = ThermalThresholdFlow(dataStore.data)

class ThermalThresholdFlow(private val upstream: Flow<Preferences>) : Flow<Float> {

    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(ThermalThresholdCollector(collector))
    }
}
