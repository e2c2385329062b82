/*
 * Stores the editor font size after clamping it to a fixed range.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFilesEditorFontSize(sp: Int) {
    // coerceIn keeps values within 10..22, so 8 is stored as 10 and 30 as 22.
    this[AppPreferences.KEY_FILES_EDITOR_FONT_SIZE] = sp.coerceIn(10, 22)
}
