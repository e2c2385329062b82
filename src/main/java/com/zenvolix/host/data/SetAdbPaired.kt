/*
 * Sets the ADB paired flag directly, overwriting any earlier value.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAdbPaired(prefs: MutablePreferences, paired: Boolean) {
    prefs[AppPreferences.KEY_ADB_PAIRED] = paired
}
