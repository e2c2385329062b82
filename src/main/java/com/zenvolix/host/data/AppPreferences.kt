/*
 * Wraps one Preferences DataStore holding device identity, server URL, push token, appearance,
 * navigation, module, ADB, file browser, Wi-Fi sharing and battery settings. Reads are Flows
 * mapped from dataStore.data, each giving a fallback when its key is absent, and the one-shot
 * getters take the first emission of those Flows. Writes are suspend functions that each run a
 * single dataStore.edit transaction, many handing the MutablePreferences to helper functions that
 * perform the key writes. The companion object holds the keys, defaults and pure normalization and
 * validation helpers, which need no instance.
 */
package com.zenvolix.host.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// One DataStore per file and process: the delegate keeps the single instance every AppPreferences
// shares, so a view model and a service writing at once never open the file twice.
val Context.zenvolixDataStore: DataStore<Preferences> by preferencesDataStore(name = "zenvolix_preferences")

class AppPreferences(context: Context) {

    // The application context is kept rather than the one passed in, so a long-lived instance does
    // not hold an Activity; it is also the context used to read the Android ID.
    private val appContext: Context = context.applicationContext
    // Internal so helpers in the same module read and edit this same store instead of opening
    // their own.
    internal val dataStore: DataStore<Preferences> = appContext.zenvolixDataStore

    // The key name strings are the identifiers written to disk; renaming one leaves the value
    // already saved under the old name unreadable.
    companion object {
        internal val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        internal val KEY_DEVICE_NAME = stringPreferencesKey("device_name")
        internal val KEY_SERVER_BASE_URL = stringPreferencesKey("server_base_url")
        internal val KEY_FCM_TOKEN = stringPreferencesKey("fcm_token")
        internal val KEY_ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        internal val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        internal val KEY_ACCENT_PRESET = stringPreferencesKey("accent_preset")
        internal val KEY_KEEP_SCREEN_AWAKE = booleanPreferencesKey("keep_screen_awake")

        /**
         * Pinned routes are one comma-joined string so their order survives, while enabled modules
         * use an unordered string set.
         */
        internal val KEY_PINNED_ROUTES = stringPreferencesKey("pinned_routes")
        internal val KEY_ENABLED_MODULES = stringSetPreferencesKey("enabled_modules")

        internal val KEY_AUTO_TOGGLE_ACCESSIBILITY = booleanPreferencesKey("auto_toggle_accessibility")
        internal val KEY_AUTO_SWITCH_IME = booleanPreferencesKey("auto_switch_ime")
        internal val KEY_ADB_LAST_HOST = stringPreferencesKey("adb_last_host")
        internal val KEY_ADB_LAST_PORT = intPreferencesKey("adb_last_port")
        internal val KEY_ADB_PAIRED = booleanPreferencesKey("adb_paired")

        internal val KEY_FILES_SHOW_HIDDEN = booleanPreferencesKey("files_show_hidden")
        internal val KEY_FILES_CONFIRM_DELETE = booleanPreferencesKey("files_confirm_delete")
        internal val KEY_FILES_SORT_FIELD = stringPreferencesKey("files_sort_field")
        internal val KEY_FILES_SORT_ASC = booleanPreferencesKey("files_sort_asc")
        internal val KEY_FILES_EDITOR_FONT_SIZE = intPreferencesKey("files_editor_font_size")

        internal val KEY_EXPLORE_DEFAULT_ADB = booleanPreferencesKey("explore_default_adb")

        internal val KEY_WIFI_PORT = intPreferencesKey("wifi_port")
        internal val KEY_WIFI_ALLOW_UPLOADS = booleanPreferencesKey("wifi_allow_uploads")
        internal val KEY_WIFI_REQUIRE_PIN = booleanPreferencesKey("wifi_require_pin")
        internal val KEY_WIFI_CUSTOM_PIN = stringPreferencesKey("wifi_custom_pin")

        internal val KEY_BATTERY_THERMAL_THRESHOLD = floatPreferencesKey("battery_thermal_threshold")

        /**
         * Used only when the pinned-routes key was never written; its four entries match the
         * four-entry cap applied in setPinnedRoutes.
         */
        val DEFAULT_PINNED_ROUTES = listOf("home", "files", "explore", "shell")
        val DEFAULT_ENABLED_MODULES =
            setOf("explore", "shell", "files", "audio", "battery", "wifi_share", "icons")

        /**
         * Example: "  My Phone #2 " trims to "My Phone #2", whitespace runs become "My-Phone-#2",
         * disallowed characters drop to "My-Phone-2", then it is cut to 64 characters. Input made
         * only of disallowed characters yields an empty string.
         */
        fun normalizeDeviceId(raw: String): String {
            return raw
                .trim()
                .replace(Regex("\\s+"), "-")
                .replace(Regex("[^A-Za-z0-9_-]"), "")
                .take(64)
        }

        /**
         * Build.MODEL is guarded with an elvis, and a blank model falls back to the fixed name;
         * deviceNameFlow uses this whenever no non-blank name is stored.
         */
        fun defaultDeviceName(): String {
            val model = (Build.MODEL ?: "").trim()
            return if (model.isBlank()) "Nexora Device" else model
        }

        /**
         * Accepts an id only if it is already in normalized form and at least two characters long:
         * " ab " passes because it is compared after trimming, while "a b" fails because
         * normalization turns it into "a-b".
         */
        fun isValidDeviceId(raw: String): Boolean {
            val normalized = normalizeDeviceId(raw)
            return normalized.length >= 2 && normalized == raw.trim()
        }

        fun normalizeServerUrl(raw: String): String {
            return raw.trim().trimEnd('/')
        }

        fun isValidServerUrl(raw: String): Boolean {
            val value = normalizeServerUrl(raw)
            return value.startsWith("http://") || value.startsWith("https://")
        }
    }

    val serverBaseUrlFlow: Flow<String> = serverBaseUrlFlow(dataStore.data)

    // Emits an empty string, not null, while no token is stored.
    val fcmTokenFlow: Flow<String> =
        dataStore.data.map { prefs -> prefs[KEY_FCM_TOKEN] ?: "" }

    val deviceIdFlow: Flow<String> =
        dataStore.data.map { prefs -> prefs[KEY_DEVICE_ID] ?: "" }

    // A stored name that is blank is treated like a missing one and replaced by the model-based
    // default.
    val deviceNameFlow: Flow<String> =
        dataStore.data.map { prefs ->
            prefs[KEY_DEVICE_NAME]?.takeIf { it.isNotBlank() } ?: defaultDeviceName()
        }

    val onboardingCompletedFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_ONBOARDING_COMPLETED] ?: false }

    // A missing or unrecognized wire value falls back to the first declared entry, so the enum's
    // declaration order decides the default.
    val themeModeFlow: Flow<ThemeMode> =
        dataStore.data.map { prefs ->
            val raw = prefs[KEY_THEME_MODE]
            ThemeMode.entries.firstOrNull { it.wireValue == raw } ?: ThemeMode.entries.first()
        }

    val accentPresetFlow: Flow<AccentPreset> =
        dataStore.data.map { prefs ->
            val raw = prefs[KEY_ACCENT_PRESET]
            AccentPreset.entries.firstOrNull { it.wireValue == raw } ?: AccentPreset.entries.first()
        }

    val keepScreenAwakeFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_KEEP_SCREEN_AWAKE] ?: false }

    // "home,files" reads back as [home, files]. An absent key gives the defaults, but a stored
    // empty string splits to [""], filters to an empty list and stays empty rather than reverting
    // to the defaults.
    val pinnedRoutesFlow: Flow<List<String>> =
        dataStore.data.map { prefs ->
            prefs[KEY_PINNED_ROUTES]
                ?.split(",")
                ?.filter { it.isNotBlank() }
                ?: DEFAULT_PINNED_ROUTES
        }

    val enabledModulesFlow: Flow<Set<String>> = enabledModulesFlow(dataStore.data)

    val autoToggleAccessibilityFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_AUTO_TOGGLE_ACCESSIBILITY] ?: false }

    val autoSwitchImeFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_AUTO_SWITCH_IME] ?: false }

    // Nullable: with no host saved this emits null instead of an empty string.
    val adbLastHostFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[KEY_ADB_LAST_HOST] }

    val adbLastPortFlow: Flow<Int> = AdbLastPortFlow(dataStore.data)

    val filesShowHiddenFlow: Flow<Boolean> = FilesShowHiddenFlow(dataStore.data)

    val filesConfirmDeleteFlow: Flow<Boolean> = FilesConfirmDeleteFlow(dataStore.data)

    val filesSortFieldFlow: Flow<FileSortField> = FilesSortFieldFlow(dataStore.data)

    // Ascending is the default when no sort direction has been saved.
    val filesSortAscFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_FILES_SORT_ASC] ?: true }

    // The editor font size falls back to 13 when unset.
    val filesEditorFontSizeFlow: Flow<Int> =
        dataStore.data.map { prefs -> prefs[KEY_FILES_EDITOR_FONT_SIZE] ?: 13 }

    val exploreDefaultAdbFlow: Flow<Boolean> = ExploreDefaultAdbFlow(dataStore.data)

    val wifiPortFlow: Flow<Int> = WifiPortFlow(dataStore.data)

    val wifiAllowUploadsFlow: Flow<Boolean> = WifiAllowUploadsFlow(dataStore.data)

    val wifiRequirePinFlow: Flow<Boolean> = WifiRequirePinFlow(dataStore.data)

    // "" when unset, never null (WifiCustomPinCollector). A member, moved from WifiCustomPinFlow.kt,
    // so callers outside the package need no import.
    val wifiCustomPinFlow: Flow<String> get() = WifiCustomPinFlow(dataStore.data)

    // adbPairedFlow (flagged, or a port saved) is the extension in AdbPairedFlow.kt.

    val batteryThermalThresholdFlow: Flow<Float> get() = thermalThresholdFlow

    // Fast path returns a stored non-blank id without writing. Otherwise a candidate is built and
    // the final value is decided by resolveDeviceId against the preferences seen inside the edit
    // transaction, so the returned id is whatever that helper resolved there.
    suspend fun getOrCreateDeviceId(): String {
        val currentId = dataStore.data.first()[KEY_DEVICE_ID]
        if (!currentId.isNullOrBlank()) return currentId
        // The candidate is computed before the edit, keeping the content resolver read and hashing
        // out of the write transaction.
        val generated = buildStableDefaultDeviceId()
        // Captures the lambda's result; edit suspends until the transaction finishes, so resolved
        // is assigned by the time it is returned, and a failing edit throws instead of returning
        // "".
        var resolved = ""
        dataStore.edit { prefs -> resolved = resolveDeviceId(prefs, generated) }
        return resolved
    }

    suspend fun getDeviceName(): String {
        return deviceNameFlow.first()
    }

    // Input with no allowed characters normalizes to blank and returns without writing; unlike
    // isValidDeviceId there is no two-character minimum, so "a" is passed on.
    suspend fun setDeviceId(deviceId: String) {
        val normalized = normalizeDeviceId(deviceId)
        if (normalized.isBlank()) return
        dataStore.edit { prefs -> setDeviceId(prefs, normalized) }
    }

    // The name is trimmed before being handed to the helper, so surrounding spaces are never
    // passed in.
    suspend fun setDeviceName(name: String) {
        dataStore.edit { prefs -> setDeviceName(prefs, name.trim()) }
    }

    suspend fun getServerBaseUrl(): String {
        return serverBaseUrlFlow.first()
    }

    suspend fun setServerBaseUrl(url: String) {
        dataStore.edit { prefs -> prefs.setServerBaseUrl(url) }
    }

    suspend fun getFcmToken(): String {
        return fcmTokenFlow.first()
    }

    suspend fun setFcmToken(token: String) {
        dataStore.edit { prefs -> prefs.setFcmToken(token) }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        dataStore.edit { prefs -> prefs.setOnboardingCompleted(completed) }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        dataStore.edit { prefs -> prefs.setThemeMode(mode) }
    }

    suspend fun setAccentPreset(preset: AccentPreset) {
        dataStore.edit { prefs -> setAccentPreset(prefs, preset) }
    }

    suspend fun getKeepScreenAwake(): Boolean {
        return keepScreenAwakeFlow.first()
    }

    suspend fun setKeepScreenAwake(enabled: Boolean) {
        dataStore.edit { prefs -> prefs.setKeepScreenAwake(enabled) }
    }

    suspend fun setPinnedRoutes(routes: List<String>) {
        // distinct keeps first occurrences in order: [files, home, files, shell, audio, wifi]
        // becomes "files,home,shell,audio". A route containing a comma would be read back as two
        // routes.
        val clean = routes
            .distinct()
            .take(4)
            .joinToString(",")
        dataStore.edit { prefs -> prefs.setPinnedRoutes(clean) }
    }

    suspend fun setModuleEnabled(moduleId: String, enabled: Boolean) {
        dataStore.edit { prefs -> prefs.setModuleEnabled(moduleId, enabled) }
    }

    suspend fun setEnabledModules(modules: Set<String>) {
        dataStore.edit { prefs -> setEnabledModules(prefs, modules) }
    }

    suspend fun setAutoToggleAccessibility(enabled: Boolean) {
        dataStore.edit { prefs -> setAutoToggleAccessibility(prefs, enabled) }
    }

    suspend fun setAutoSwitchIme(enabled: Boolean) {
        dataStore.edit { prefs -> setAutoSwitchIme(prefs, enabled) }
    }

    suspend fun getAutoToggleAccessibility(): Boolean {
        return autoToggleAccessibilityFlow.first()
    }

    suspend fun getAutoSwitchIme(): Boolean {
        return autoSwitchImeFlow.first()
    }

    suspend fun saveAdbEndpoint(host: String?, port: Int) {
        // A null host is passed to the helper as an empty string.
        dataStore.edit { prefs -> saveAdbEndpoint(prefs, host.orEmpty(), port) }
    }

    suspend fun setAdbPaired(paired: Boolean) {
        dataStore.edit { prefs -> setAdbPaired(prefs, paired) }
    }

    suspend fun setFilesShowHidden(enabled: Boolean) {
        dataStore.edit { prefs -> prefs.setFilesShowHidden(enabled) }
    }

    suspend fun setFilesConfirmDelete(enabled: Boolean) {
        dataStore.edit { prefs -> prefs.setFilesConfirmDelete(enabled) }
    }

    suspend fun setFilesSort(field: FileSortField, ascending: Boolean) {
        dataStore.edit { prefs -> prefs.setFilesSort(field, ascending) }
    }

    suspend fun setFilesEditorFontSize(sp: Int) {
        dataStore.edit { prefs -> prefs.setFilesEditorFontSize(sp) }
    }

    suspend fun setExploreDefaultAdb(enabled: Boolean) {
        dataStore.edit { prefs -> setExploreDefaultAdb(prefs, enabled) }
    }

    suspend fun setWifiPort(port: Int) {
        // setWifiPortEdit returns the edit lambda itself, which is handed straight to edit; the
        // other Wi-Fi setters follow the same pattern.
        dataStore.edit(setWifiPortEdit(port))
    }

    suspend fun setWifiAllowUploads(enabled: Boolean) {
        dataStore.edit(setWifiAllowUploadsEdit(enabled))
    }

    suspend fun setWifiRequirePin(enabled: Boolean) {
        dataStore.edit(setWifiRequirePinEdit(enabled))
    }

    suspend fun setWifiCustomPin(pin: String) {
        dataStore.edit(setWifiCustomPinEdit(pin))
    }

    suspend fun setBatteryThermalThreshold(celsius: Float) {
        dataStore.edit { prefs -> setBatteryThermalThreshold(prefs, celsius) }
    }

    // Nothing is stored: each call recomputes, giving the same value on a device with an Android
    // ID and a new random suffix otherwise.
    fun defaultDeviceId(): String = buildStableDefaultDeviceId()

    // Model slug plus a short hash of the Android ID, or a random suffix when no ID is available.
    private fun buildStableDefaultDeviceId(): String {
        // Example: "Pixel 7 Pro" becomes "pixel-7-pro"; a model with no letters or digits becomes
        // "android". The cut to 18 characters happens after the dash trim, so a long slug can end
        // in a dash.
        val modelSlug = (Build.MODEL ?: "")
            .lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .ifBlank { "android" }
            .take(18)
        // runCatching turns any failure reading the setting into null, which routes to the
        // random-suffix branch.
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (!androidId.isNullOrBlank()) {
            // Eight hex characters are the first four bytes of the SHA-256 digest, so the id stays
            // the same on each call on one device while the raw Android ID does not appear in it.
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(androidId.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
                .take(8)
            return "$modelSlug-$hash"
        }
        // The first eight characters of a UUID string are hex digits, so this fallback has the
        // same model-dash-eight-hex shape as the hashed id.
        return "$modelSlug-${UUID.randomUUID().toString().take(8)}"
    }

}
