package com.zenvolix.host.features.files

import com.zenvolix.host.data.FileSortField

import kotlinx.coroutines.flow.FlowCollector

class SortStateCollector(private val viewModel: FilesViewModel) : FlowCollector<Triple<Boolean, FileSortField, Boolean>> {
    override suspend fun emit(value: Triple<Boolean, FileSortField, Boolean>) {
        // Positions must match the combiner's Triple; both Booleans share a type, so a swap would
        // still compile.
        val (hidden, field, asc) = value
        // Sorting and visibility changes only reload the folder listing while no search is active
        if (viewModel._searchQuery.value.isBlank()) viewModel.reloadInternal(viewModel._currentPath.value, hidden, field, asc)
    }
}
