package com.zenvolix.host.service

internal suspend fun RemotePresenceService.onConnectionInput(input: String) {
    // Input changes resync connections without forcing a reconnect.
    syncConnections(forceReconnect = false, forceTokenRefresh = false)
}
