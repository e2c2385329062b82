package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/** Writes the theme mode as its stored value, its wireValue. */
internal fun MutablePreferences.setThemeMode(mode: ThemeMode) {
    // Changing a mode's wireValue changes what gets stored for that mode.
    this[AppPreferences.KEY_THEME_MODE] = mode.wireValue
}
