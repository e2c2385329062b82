package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/** Écrit le mode de thème sous sa valeur persistée, son wireValue. */
internal fun MutablePreferences.setThemeMode(mode: ThemeMode) {
    // Changing a mode's wireValue changes what gets stored for that mode.
    this[AppPreferences.KEY_THEME_MODE] = mode.wireValue
}
