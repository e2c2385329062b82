package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/** Returns deviceId if present, otherwise persists and returns [candidate]. */
internal fun resolveDeviceId(prefs: MutablePreferences, candidate: String): String {
    val existing = prefs[AppPreferences.KEY_DEVICE_ID]
    // A blank stored id counts as absent, so it is replaced by candidate instead of being
    // returned.
    if (!existing.isNullOrBlank()) return existing
    prefs[AppPreferences.KEY_DEVICE_ID] = candidate
    return candidate
}
