/*
 * Maps each preferences snapshot to the normalized server base URL.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * An unset key reaches normalizeServerUrl as an empty string rather than null.
 */
internal fun serverBaseUrlFlow(source: Flow<Preferences>): Flow<String> =
    source.map { preferences ->
        AppPreferences.normalizeServerUrl(preferences[AppPreferences.KEY_SERVER_BASE_URL].orEmpty())
    }
