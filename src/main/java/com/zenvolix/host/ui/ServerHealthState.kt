/*
 * Models a server health check's progress as four states; only Reachable carries the checked URL
 * with its result.
 */
package com.zenvolix.host.ui

import com.zenvolix.host.data.ServerHealthResult

sealed interface ServerHealthState {
    data object Idle : ServerHealthState
    data object Checking : ServerHealthState
    data class Reachable(val url: String, val result: ServerHealthResult) : ServerHealthState
    data class Unreachable(val message: String) : ServerHealthState
}
