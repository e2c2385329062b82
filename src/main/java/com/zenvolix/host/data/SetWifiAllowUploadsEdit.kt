/*
 * Builds a DataStore edit block that stores whether Wi-Fi uploads are allowed.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWifiAllowUploadsEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_WIFI_ALLOW_UPLOADS] = enabled }
