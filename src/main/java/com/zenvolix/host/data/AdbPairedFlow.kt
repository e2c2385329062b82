/*
 * Turns the stored preferences into a paired-or-not stream, recomputed for every snapshot the
 * DataStore emits.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

val AppPreferences.adbPairedFlow: Flow<Boolean> get() = AdbPairedFlow(dataStore.data)

class AdbPairedFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collection starts its own upstream collection.
        upstream.collect(AdbPairedCollector(collector))
    }
}
