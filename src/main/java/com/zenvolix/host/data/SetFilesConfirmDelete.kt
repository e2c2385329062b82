/*
 * Writes the Boolean unchanged under KEY_FILES_CONFIRM_DELETE in a preferences edit.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFilesConfirmDelete(enabled: Boolean) {
    this[AppPreferences.KEY_FILES_CONFIRM_DELETE] = enabled
}
