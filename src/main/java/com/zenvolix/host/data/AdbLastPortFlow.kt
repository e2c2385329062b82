/*
 * Maps a preferences flow to Int values: each collect starts a new upstream collection and passes
 * every snapshot through AdbLastPortCollector.
 */
package com.zenvolix.host.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class AdbLastPortFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(AdbLastPortCollector(collector))
    }
}
