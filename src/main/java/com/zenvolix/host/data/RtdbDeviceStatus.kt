package com.zenvolix.host.data

/**
 * wireValue, not the constant name, is the string form; keep the three distinct.
 */
enum class RtdbDeviceStatus(val wireValue: String) {
    OFFLINE("offline"),
    ONLINE_LOCKED("online_locked"),
    ONLINE_READY("online_ready"),
}
