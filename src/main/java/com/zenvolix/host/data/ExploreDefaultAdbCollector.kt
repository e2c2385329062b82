package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExploreDefaultAdbCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Explore launches through ADB only when the key is explicitly stored as true.
        collector.emit(value[AppPreferences.KEY_EXPLORE_DEFAULT_ADB] ?: false)
    }
}
