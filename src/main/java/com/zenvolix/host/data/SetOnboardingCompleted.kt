package com.zenvolix.host.data

import androidx.datastore.preferences.core.MutablePreferences

/** Marks onboarding as completed (or not) in [AppPreferences]. */
internal fun MutablePreferences.setOnboardingCompleted(completed: Boolean) {
    // Passing false clears the flag, so onboarding can be marked unfinished again.
    this[AppPreferences.KEY_ONBOARDING_COMPLETED] = completed
}
