/*
 * Builds an edit block that stores the Wi-Fi PIN as its first eight digits, so "12-34" is stored
 * as "1234".
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setWifiCustomPinEdit(pin: String): suspend (MutablePreferences) -> Unit =
    { it[AppPreferences.KEY_WIFI_CUSTOM_PIN] = pin.filter { c -> c.isDigit() }.take(8) }
