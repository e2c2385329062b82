/*
 * Emits the stored custom Wi-Fi PIN for each preferences snapshot, or an empty string when none is
 * set.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WifiCustomPinCollector(private val downstream: FlowCollector<String>) :
    FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.KEY_WIFI_CUSTOM_PIN] ?: "")
    }
}
