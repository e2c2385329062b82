package com.zenvolix.host.service

import com.zenvolix.host.session.HostSessionCoordinator

internal fun RemotePresenceService.onDeviceNameChanged(name: String) {
    // The name goes straight to presence, with no connection check.
    HostSessionCoordinator.rtdbPresenceManager.updateDeviceName(name)
}
