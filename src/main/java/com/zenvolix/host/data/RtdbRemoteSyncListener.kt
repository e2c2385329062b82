package com.zenvolix.host.data

interface RtdbRemoteSyncListener {
    fun onRemoteDeviceRemoved()
    /**
     * Both the new id and the new name arrive together in one call.
     */
    fun onRemoteDeviceMigrated(newDeviceId: String, newDeviceName: String?)
    fun onRemoteDeviceRenamed(newName: String)
}
