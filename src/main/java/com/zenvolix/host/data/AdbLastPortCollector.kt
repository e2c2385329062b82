package com.zenvolix.host.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AdbLastPortCollector(private val downstream: FlowCollector<Int>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // No saved port reads as 0, the same "none" that AdbPairedCollector checks with > 0.
        downstream.emit(value[AppPreferences.KEY_ADB_LAST_PORT] ?: 0)
    }
}
