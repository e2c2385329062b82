package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AdbPairedCollector<T>(private val unsafeFlow: FlowCollector<Boolean>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Throws ClassCastException if anything other than Preferences arrives, despite generic T.
        value as Preferences

        // Counts as paired when flagged so, or when a previous ADB port has been stored
        val v = (value[AppPreferences.KEY_ADB_PAIRED] == true) || ((value[AppPreferences.KEY_ADB_LAST_PORT]
            ?: (0)) > 0)
        unsafeFlow.emit(v)
    }
}
