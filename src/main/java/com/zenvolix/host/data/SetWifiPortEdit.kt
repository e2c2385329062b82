/*
 * Builds an edit block that stores the Wi-Fi port clamped to 1024..65535, so 80 is stored as 1024.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWifiPortEdit(port: Int): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_WIFI_PORT] = port.coerceIn(1024, 65535) }
