/*
 * Cold Boolean flow: each collect call starts its own upstream collection and feeds every snapshot
 * through WifiAllowUploadsCollector to the caller.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WifiAllowUploadsFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WifiAllowUploadsCollector(collector))
    }
}
