package com.zenvolix.host.ui

import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.data.PermissionType
import kotlinx.coroutines.delay

// Polls every 350 ms until the permission is granted, the pending return changes, or attempts run out.
suspend fun watchPermissionAndReturn(type: PermissionType, model: MainViewModel) {
    // 240 attempts at 350 ms each gives up after about 84 seconds.
    val maxAttempts = 240
    var attempts = 0
    while (attempts < maxAttempts) {
        delay(350)
        // A different permission is now awaited, or none is, so this watcher stops without
        // touching it.
        if (PermissionMonitor.pendingReturnType != type) return
        model.appContext.let { ctx ->
            if (PermissionMonitor.isGranted(ctx, type)) {
                PermissionMonitor.pendingReturnType = null
                model.refreshPermissions()
                PermissionMonitor.bringMainActivityToFront(model.appContext)
                return
            }
        }
        attempts++
    }
    // Clears only its own pending type so a newer request is not wiped.
    if (PermissionMonitor.pendingReturnType == type) {
        PermissionMonitor.pendingReturnType = null
    }
}
