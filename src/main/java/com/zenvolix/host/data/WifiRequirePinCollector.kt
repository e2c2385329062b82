/*
 * Forwards one Boolean for each Preferences snapshot, in upstream order: the stored
 * PIN-requirement flag, or false when that key is absent.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WifiRequirePinCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val requirePin = value[AppPreferences.KEY_WIFI_REQUIRE_PIN] ?: false
        collector.emit(requirePin)
    }
}
