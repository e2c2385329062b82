/*
 * Records the last ADB host and port in the preferences and marks ADB as paired.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveAdbEndpoint(prefs: MutablePreferences, host: String, port: Int) {
    // A blank host, such as "  ", is saved as 127.0.0.1.
    prefs[AppPreferences.KEY_ADB_LAST_HOST] = host.ifBlank { "127.0.0.1" }
    prefs[AppPreferences.KEY_ADB_LAST_PORT] = port
    prefs[AppPreferences.KEY_ADB_PAIRED] = true
}
