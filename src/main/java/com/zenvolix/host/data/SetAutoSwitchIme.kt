/*
 * Writes the auto-switch IME flag into the preferences, replacing any stored value.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAutoSwitchIme(prefs: MutablePreferences, enabled: Boolean) {
    prefs[AppPreferences.KEY_AUTO_SWITCH_IME] = enabled
}
