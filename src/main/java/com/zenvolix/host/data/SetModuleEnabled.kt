package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Adds a module to or removes it from the enabled set, working on a copy of the current set
 * (or of the defaults), then writes the new set to the preferences.
 */
internal fun MutablePreferences.setModuleEnabled(moduleId: String, enabled: Boolean) {
    // With no stored set, editing starts from the defaults, so disabling one module keeps the
    // other defaults. Only the copy is changed, then written back.
    val current = (this[AppPreferences.KEY_ENABLED_MODULES]
        ?: AppPreferences.DEFAULT_ENABLED_MODULES).toMutableSet()
    if (enabled) current.add(moduleId) else current.remove(moduleId)
    this[AppPreferences.KEY_ENABLED_MODULES] = current
}
