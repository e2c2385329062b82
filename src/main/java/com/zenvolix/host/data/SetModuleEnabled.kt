package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Ajoute/retire un module dans l'ensemble des modules activés, en copiant l'ensemble
 * courant (ou celui par défaut), puis écrit le nouvel ensemble dans les préférences.
 */
internal fun MutablePreferences.setModuleEnabled(moduleId: String, enabled: Boolean) {
    // With no stored set, editing starts from the defaults, so disabling one module keeps the
    // other defaults. Only the copy is changed, then written back.
    val current = (this[AppPreferences.KEY_ENABLED_MODULES]
        ?: AppPreferences.DEFAULT_ENABLED_MODULES).toMutableSet()
    if (enabled) current.add(moduleId) else current.remove(moduleId)
    this[AppPreferences.KEY_ENABLED_MODULES] = current
}
