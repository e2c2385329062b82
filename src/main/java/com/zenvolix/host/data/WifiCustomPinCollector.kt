package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class WifiCustomPinCollector<T>(private val unsafeFlow: FlowCollector<String>) :
    FlowCollector<T> {

    override suspend fun emit(value: T) {
        value as Preferences

        // An unset PIN is emitted as an empty string, never null.
        val v = (value[AppPreferences.KEY_WIFI_CUSTOM_PIN]) ?: ("")
        unsafeFlow.emit(v)
    }
}
