package com.zenvolix.host.service

import com.zenvolix.host.data.PermissionMonitor
import com.zenvolix.host.session.HostSessionCoordinator

internal fun RemotePresenceService.onAccessibilityChanged(enabled: Boolean) {
    // Permissions are pushed only while a user is connected, from a freshly read snapshot.
    if (lastConnectedUid != null) {
        val perm = PermissionMonitor.snapshot(this)
        HostSessionCoordinator.rtdbPresenceManager.updatePermissions(perm)
    }
}
