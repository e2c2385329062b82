package com.zenvolix.host.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

suspend fun collectDeviceId(mutable: MutableStateFlow<String>, model: MainViewModel, flow: StateFlow<String>) {
    // Seeds the state with the stored or newly created id before collecting, so it is set even if
    // the flow only emits blanks.
    mutable.value = model.preferences.getOrCreateDeviceId()
    flow.collect(MainViewModelDeviceIdCollector(mutable))
}
