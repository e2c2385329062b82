package com.zenvolix.host.service

internal suspend fun RemotePresenceService.onConnectionFlowId(flowId: String?) {
    // Resync only when a non-blank flow id differs from a known connected device id.
    if (!flowId.isNullOrBlank() && lastConnectedDeviceId != null && flowId != lastConnectedDeviceId) {
        syncConnections(forceReconnect = false, forceTokenRefresh = false)
    }
}
