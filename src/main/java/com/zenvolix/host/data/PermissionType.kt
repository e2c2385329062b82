package com.zenvolix.host.data

/**
 * STORAGE and WRITE_SECURE map to PermissionSnapshot flags that allGranted ignores.
 */
enum class PermissionType {
    NOTIFICATIONS,
    OVERLAY,
    BATTERY,
    ACCESSIBILITY,
    KEYBOARD,
    STORAGE,
    WRITE_SECURE,
}
