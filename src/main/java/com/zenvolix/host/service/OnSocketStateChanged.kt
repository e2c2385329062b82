package com.zenvolix.host.service

import android.app.NotificationManager
import com.zenvolix.host.signaling.SocketConnectionState
import kotlinx.coroutines.delay

internal suspend fun RemotePresenceService.onSocketStateChanged(state: SocketConnectionState) {
    val text = when (state) {
        SocketConnectionState.Registered -> "Literally Anywhere \u00b7 Connected & ready"
        SocketConnectionState.Connected -> "Registering device with signaling server..."
        SocketConnectionState.Connecting -> "Connecting to signaling server..."
        SocketConnectionState.Disconnected -> "Signaling disconnected"
        is SocketConnectionState.Error -> "Signaling error: ${state.message}"
    }
    // Reusing id 1001 replaces the same notification on each state change.
    getSystemService(NotificationManager::class.java)?.notify(1001, buildNotification(text))
    // Auth failures are recognised only by case-insensitive substrings in the error message.
    if (state is SocketConnectionState.Error && (
            state.message.contains("Unauthorized", ignoreCase = true) ||
                state.message.contains("expired", ignoreCase = true) ||
                state.message.contains("id-token", ignoreCase = true)
            )
    ) {
        // Auth-related failures trigger a forced reconnect with a refreshed token at most once per
        // 15 seconds
        val now = System.currentTimeMillis()
        if (now - lastAuthRetryAtMs > 15_000L) {
            lastAuthRetryAtMs = now
            // The timestamp is set before this pause, so auth errors arriving during the 1.5 s
            // wait fall inside the window and do not retry again.
            delay(1_500L)
            syncConnections(forceReconnect = true, forceTokenRefresh = true)
        }
    }
}
