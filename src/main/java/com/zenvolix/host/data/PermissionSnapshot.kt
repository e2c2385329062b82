package com.zenvolix.host.data

data class PermissionSnapshot(
    val notificationsEnabled: Boolean = false,
    val overlayEnabled: Boolean = false,
    val batteryUnrestricted: Boolean = false,
    val accessibilityEnabled: Boolean = false,
    val keyboardEnabled: Boolean = false,
    val allFilesAccessEnabled: Boolean = false,
    val writeSecureSettingsGranted: Boolean = false,
) {
    /**
     * allGranted and grantedCount read only the first five flags, so grantedCount runs 0..5;
     * all-files access and secure-settings writes never affect either.
     */
    val allGranted: Boolean
        get() = notificationsEnabled &&
            overlayEnabled &&
            batteryUnrestricted &&
            accessibilityEnabled &&
            keyboardEnabled

    val grantedCount: Int
        get() = listOf(
            notificationsEnabled,
            overlayEnabled,
            batteryUnrestricted,
            accessibilityEnabled,
            keyboardEnabled,
        ).count { it }
}
