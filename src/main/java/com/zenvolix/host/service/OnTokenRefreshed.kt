package com.zenvolix.host.service

import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

internal suspend fun RemotePresenceService.onTokenRefreshed(user: FirebaseUser, scope: CoroutineScope) {
    // A failed token fetch is treated as an empty token
    val freshToken = runCatching { user.getIdToken(false).await()?.token }.getOrNull() ?: ""
    // Reconnect with the new token only on a real token change. Blank tokens, a missing previous
    // token, an identical token, or a user other than the connected one all skip it.
    if (freshToken.isNotBlank() && lastTokenStr != null && freshToken != lastTokenStr) {
        if (lastConnectedUid == user.uid) {
            syncConnections(forceReconnect = true, forceTokenRefresh = false)
        }
    }
}
