/*
 * Replaces the stored enabled-module set as a whole, so names left out are dropped.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setEnabledModules(prefs: MutablePreferences, modules: Set<String>) {
    prefs[AppPreferences.KEY_ENABLED_MODULES] = modules
}
