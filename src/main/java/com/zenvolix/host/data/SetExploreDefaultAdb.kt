/*
 * Writes the explore-default ADB flag into the preferences, replacing any stored value.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setExploreDefaultAdb(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_EXPLORE_DEFAULT_ADB] = enabled
}
