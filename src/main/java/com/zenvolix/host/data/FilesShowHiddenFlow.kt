/*
 * Exposes the show-hidden-files setting as a Boolean flow; each collect subscribes upstream anew,
 * and FilesShowHiddenCollector supplies false for missing values.
 */
package com.zenvolix.host.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FilesShowHiddenFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilesShowHiddenCollector(collector))
    }
}
