package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdbPairedCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        // Counts as paired when flagged so, or when a previous ADB port has been stored
        downstream.emit((value[AppPreferences.KEY_ADB_PAIRED] == true) || ((value[AppPreferences.KEY_ADB_LAST_PORT]
            ?: 0) > 0))
    }
}
