/*
 * Turns each Preferences snapshot into a FileSortField by matching the stored name exactly against
 * the enum entries.
 */
package com.zenvolix.host.data

import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

class FilesSortFieldCollector(private val downstream: FlowCollector<FileSortField>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            FileSortField.entries.firstOrNull {
                // The match is case-sensitive, so "size" or a missing key matches nothing and
                // gives NAME.
                it.name == value[AppPreferences.KEY_FILES_SORT_FIELD]
            } ?: FileSortField.NAME
        )
    }
}
