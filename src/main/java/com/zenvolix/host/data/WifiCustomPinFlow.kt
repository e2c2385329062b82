/*
 * Wraps a preferences flow so each collector receives the custom Wi-Fi PIN from every upstream
 * snapshot, via WifiCustomPinCollector.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WifiCustomPinFlow(private val upstream: Flow<Preferences>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(WifiCustomPinCollector(collector))
    }
}
