package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/** Persiste l'URL de base du serveur après normalisation via [AppPreferences.normalizeServerUrl]. */
internal fun MutablePreferences.setServerBaseUrl(url: String) {
    // Only the normalized URL is stored; the raw input is never persisted.
    this[AppPreferences.KEY_SERVER_BASE_URL] = AppPreferences.normalizeServerUrl(url)
}
