package com.zenvolix.host.core.adb

import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the paired flag of the engine's status in sync with the collected value;
 * an active connection always counts as paired.
 */
internal class AdbStatusCollector(private val engine: AdbEngine) : FlowCollector<Boolean> {
    override suspend fun emit(paired: Boolean) {
        // Rereads the current status so other fields are kept, and a connected state forces paired
        // to true.
        engine._status.value = engine._status.value.copy(
            isPaired = paired || engine._status.value.state == AdbConnectionState.CONNECTED
        )
    }
}
