/*
 * Stores the file sort choice as two keys, the field and the direction.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFilesSort(field: FileSortField, ascending: Boolean) {
    // The enum constant's name is stored, so renaming a constant changes what is written.
    this[AppPreferences.KEY_FILES_SORT_FIELD] = field.name
    this[AppPreferences.KEY_FILES_SORT_ASC] = ascending
}
