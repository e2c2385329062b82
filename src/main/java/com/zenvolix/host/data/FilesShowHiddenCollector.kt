/*
 * Turns each preferences snapshot into the show-hidden-files flag and emits it downstream, using
 * false when the snapshot lacks the key.
 */
package com.zenvolix.host.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FilesShowHiddenCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppPreferences.KEY_FILES_SHOW_HIDDEN] ?: false)
    }
}
