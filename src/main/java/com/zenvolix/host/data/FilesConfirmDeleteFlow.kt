/*
 * Exposes the confirm-delete setting as a cold flow, emitting once per preferences snapshot, with
 * true when the setting is unset.
 */
package com.zenvolix.host.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import androidx.datastore.preferences.core.Preferences

/**
 * Same per-snapshot mapping as FilesShowHiddenFlow, but through FilesConfirmDeleteCollector.
 */
class FilesConfirmDeleteFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // A fresh collector wraps each downstream collector.
        upstream.collect(FilesConfirmDeleteCollector(collector))
    }
}
