package com.zenvolix.host.service

import kotlinx.coroutines.CoroutineScope

internal suspend fun RemotePresenceService.onAuthStateChanged(scope: CoroutineScope) {
    // Every auth change resyncs and registers signaling without forcing a reconnect.
    syncConnections(forceReconnect = false, forceTokenRefresh = false)
}
