package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/** Stores the trimmed FCM token in MutablePreferences. */
internal fun MutablePreferences.setFcmToken(token: String) {
    // Only the trimmed token is stored, so surrounding whitespace never reaches readers.
    this[AppPreferences.KEY_FCM_TOKEN] = token.trim()
}
