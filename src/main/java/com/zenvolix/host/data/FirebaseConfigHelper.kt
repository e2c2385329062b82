package com.zenvolix.host.data

import android.content.Context
import com.google.firebase.FirebaseApp

/** Whether the Firebase settings (res/values, as google-services.json would give) are present. */
data class FirebaseConfigStatus(val isConfigured: Boolean)

object FirebaseConfigHelper {

    /**
     * Initialises the default FirebaseApp from the resource settings. Safe to call again: an app
     * that already exists is kept. Returns false, never throws, when the settings are absent.
     */
    fun ensureInitialized(ctx: Context): Boolean = try {
        FirebaseApp.getApps(ctx).isNotEmpty() || FirebaseApp.initializeApp(ctx) != null
    } catch (e: Throwable) {
        false
    }

    fun getStatus(ctx: Context): FirebaseConfigStatus = FirebaseConfigStatus(ensureInitialized(ctx))
}
