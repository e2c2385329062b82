/*
 * Writes the keep-screen-awake Boolean unchanged into a preferences edit.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setKeepScreenAwake(enabled: Boolean) {
    this[AppPreferences.KEY_KEEP_SCREEN_AWAKE] = enabled
}
