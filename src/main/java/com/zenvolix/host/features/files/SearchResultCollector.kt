/*
 * Adapts a flow to a mutable list: each emitted FileItem is appended in arrival order, so the
 * caller's list ends up holding every result.
 */
package com.zenvolix.host.features.files

import kotlinx.coroutines.flow.FlowCollector

class SearchResultCollector(private val found: MutableList<FileItem>) : FlowCollector<FileItem> {
    override suspend fun emit(value: FileItem) {
        found.add(value)
    }
}
