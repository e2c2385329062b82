package com.zenvolix.host.service

internal suspend fun RemotePresenceService.onConnectionInput(input: String) {
    // Input changes resync connections without registering signaling.
    syncConnections(registerSignaling = false, forceSignalingReconnect = false)
}
