/*
 * Forwards one Boolean for each Preferences snapshot, in upstream order: the stored uploads flag,
 * or true when that key was never written.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WifiAllowUploadsCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val allow = value[AppPreferences.KEY_WIFI_ALLOW_UPLOADS] ?: true
        collector.emit(allow)
    }
}
