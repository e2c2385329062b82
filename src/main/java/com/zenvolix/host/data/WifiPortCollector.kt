/*
 * Forwards one port for each Preferences snapshot: the stored value, or 8080 when it is absent,
 * clamped to the range 1024 to 65535.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WifiPortCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // For example, a stored 80 becomes 1024 and a stored 70000 becomes 65535.
        val port = (value[AppPreferences.KEY_WIFI_PORT] ?: 8080).coerceIn(1024, 65535)
        collector.emit(port)
    }
}
