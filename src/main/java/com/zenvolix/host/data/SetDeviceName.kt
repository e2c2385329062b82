/*
 * Stores the device name, but blank or whitespace-only input removes the key instead.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setDeviceName(prefs: MutablePreferences, trimmed: String) {
    if (trimmed.isBlank()) prefs.remove(AppPreferences.KEY_DEVICE_NAME)
    else prefs[AppPreferences.KEY_DEVICE_NAME] = trimmed
}
