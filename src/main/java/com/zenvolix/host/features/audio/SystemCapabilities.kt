package com.zenvolix.host.features.audio

import android.os.Build

/**
 * What the device offers for routing right now. The no-argument form is the state before the
 * first check: ADB not ready, so only STANDARD is recommended. AudioBridge recomputes it on every
 * ADB status change.
 */
data class SystemCapabilities(
    val adbReady: Boolean = false,
    val sdkInt: Int = Build.VERSION.SDK_INT,
    val isApi31: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S,
    val recommendedMode: RoutingMode = RoutingMode.STANDARD
) {
    val adbConnected: Boolean get() = adbReady

    /**
     * The audio CLI routes media through AudioManager APIs added in Android 12 (API 31), so a
     * connected ADB on an older release still can't force media routing.
     */
    val supportsAdbMediaRouting: Boolean get() = adbConnected && isApi31
}
