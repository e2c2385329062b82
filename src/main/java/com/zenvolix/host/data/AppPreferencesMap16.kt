package com.zenvolix.host.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Same per-snapshot mapping as AppPreferencesMap15, but through AppPreferencesMap16Collector.
 */
class AppPreferencesMap16(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AppPreferencesMap16Collector(collector))
    }
}
