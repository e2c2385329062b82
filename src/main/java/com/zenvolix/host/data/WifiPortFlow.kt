/*
 * Cold Int flow: each collect call runs upstream anew and passes every snapshot through
 * WifiPortCollector, so the caller receives only clamped ports.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WifiPortFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(WifiPortCollector(collector))
    }
}
