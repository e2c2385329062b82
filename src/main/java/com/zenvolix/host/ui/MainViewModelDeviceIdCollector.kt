package com.zenvolix.host.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

internal class MainViewModelDeviceIdCollector(
    private val mutable: MutableStateFlow<String>
) : FlowCollector<String> {
    /**
     * Blank emissions are dropped, so the last non-blank id is kept.
     */
    override suspend fun emit(value: String) {
        if (value.isNotBlank()) mutable.value = value
    }
}
