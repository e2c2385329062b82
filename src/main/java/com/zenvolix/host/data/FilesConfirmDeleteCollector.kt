/*
 * Maps each Preferences snapshot to the confirm-delete Boolean for the downstream collector;
 * FilesConfirmDeleteFlow creates one of these per collect.
 */
package com.zenvolix.host.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FilesConfirmDeleteCollector(private val downstream: FlowCollector<Boolean>) :
    FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike KEY_FILES_SHOW_HIDDEN, a missing key here emits true.
        downstream.emit(value[AppPreferences.KEY_FILES_CONFIRM_DELETE] ?: true)
    }
}
