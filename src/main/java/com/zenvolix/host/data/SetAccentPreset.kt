/*
 * Stores the preset's wireValue, not the enum itself, under the accent preset key.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setAccentPreset(prefs: MutablePreferences, preset: AccentPreset) {
    prefs[AppPreferences.KEY_ACCENT_PRESET] = preset.wireValue
}
