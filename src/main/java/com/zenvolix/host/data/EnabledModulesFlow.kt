/*
 * Maps each preferences snapshot to the enabled module set, using
 * AppPreferences.DEFAULT_ENABLED_MODULES when the key is absent.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun enabledModulesFlow(source: Flow<Preferences>): Flow<Set<String>> =
    source.map { preferences ->
        preferences[AppPreferences.KEY_ENABLED_MODULES] ?: AppPreferences.DEFAULT_ENABLED_MODULES
    }
