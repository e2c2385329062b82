/*
 * Cold Boolean flow: each collect call starts a separate upstream collection, and
 * WifiRequirePinCollector turns its snapshots into PIN-requirement values.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WifiRequirePinFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(WifiRequirePinCollector(collector))
    }
}
