/*
 * Stores the routes string exactly as passed, with no trimming or checks.
 */
package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPinnedRoutes(clean: String) {
    this[AppPreferences.KEY_PINNED_ROUTES] = clean
}
