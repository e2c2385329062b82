package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the server base URL after normalizing it with [AppPreferences.normalizeServerUrl]. */
internal fun MutablePreferences.setServerBaseUrl(url: String) {
    // Only the normalized URL is stored; the raw input is never persisted.
    this[AppPreferences.KEY_SERVER_BASE_URL] = AppPreferences.normalizeServerUrl(url)
}
