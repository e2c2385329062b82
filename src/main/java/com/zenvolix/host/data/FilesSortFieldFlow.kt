/*
 * Maps a preferences flow to FileSortField values; each collect starts a fresh upstream collection
 * that hands every snapshot to FilesSortFieldCollector.
 */
package com.zenvolix.host.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FilesSortFieldFlow(private val upstream: Flow<Preferences>) : Flow<FileSortField> {
    override suspend fun collect(collector: FlowCollector<FileSortField>) {
        upstream.collect(FilesSortFieldCollector(collector))
    }
}
