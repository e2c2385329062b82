/*
 * Writes the show-hidden Boolean unchanged into a preferences edit.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFilesShowHidden(enabled: Boolean) {
    this[AppPreferences.KEY_FILES_SHOW_HIDDEN] = enabled
}
