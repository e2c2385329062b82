/*
 * Writes the auto-toggle accessibility flag into the preferences, replacing any stored value.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoToggleAccessibility(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_AUTO_TOGGLE_ACCESSIBILITY] = enabled
}
