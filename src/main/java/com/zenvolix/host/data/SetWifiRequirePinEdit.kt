/*
 * Builds a DataStore edit block that stores whether the Wi-Fi PIN is required.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWifiRequirePinEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_WIFI_REQUIRE_PIN] = enabled }
