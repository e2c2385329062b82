/*
 * Overwrites the device id unconditionally, unlike resolveDeviceId, which keeps a non-blank one.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDeviceId(prefs: MutablePreferences, normalized: String) {
    prefs[AppPreferences.KEY_DEVICE_ID] = normalized
}
