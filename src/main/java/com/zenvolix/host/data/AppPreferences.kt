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
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class AppPreferences(context: Context) {

    private val appContext: Context = context.applicationContext
    private val dataStore: DataStore<Preferences> = appContext.zenvolixDataStore

    companion object {
        private val KEY_DEVICE_ID = stringPreferencesKey("device_id")
        private val KEY_DEVICE_NAME = stringPreferencesKey("device_name")
        private val KEY_SERVER_BASE_URL = stringPreferencesKey("server_base_url")
        private val KEY_FCM_TOKEN = stringPreferencesKey("fcm_token")
        private val KEY_ONBOARDING_COMPLETED = booleanPreferencesKey("onboarding_completed")
        private val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        private val KEY_ACCENT_PRESET = stringPreferencesKey("accent_preset")
        private val KEY_KEEP_SCREEN_AWAKE = booleanPreferencesKey("keep_screen_awake")

        private val KEY_PINNED_ROUTES = stringPreferencesKey("pinned_routes")
        private val KEY_ENABLED_MODULES = stringSetPreferencesKey("enabled_modules")

        private val KEY_AUTO_TOGGLE_ACCESSIBILITY = booleanPreferencesKey("auto_toggle_accessibility")
        private val KEY_AUTO_SWITCH_IME = booleanPreferencesKey("auto_switch_ime")
        private val KEY_ADB_LAST_HOST = stringPreferencesKey("adb_last_host")
        private val KEY_ADB_LAST_PORT = intPreferencesKey("adb_last_port")
        private val KEY_ADB_PAIRED = booleanPreferencesKey("adb_paired")

        private val KEY_FILES_SHOW_HIDDEN = booleanPreferencesKey("files_show_hidden")
        private val KEY_FILES_CONFIRM_DELETE = booleanPreferencesKey("files_confirm_delete")
        private val KEY_FILES_SORT_FIELD = stringPreferencesKey("files_sort_field")
        private val KEY_FILES_SORT_ASC = booleanPreferencesKey("files_sort_asc")
        private val KEY_FILES_EDITOR_FONT_SIZE = intPreferencesKey("files_editor_font_size")

        private val KEY_EXPLORE_DEFAULT_ADB = booleanPreferencesKey("explore_default_adb")

        private val KEY_WIFI_PORT = intPreferencesKey("wifi_port")
        private val KEY_WIFI_ALLOW_UPLOADS = booleanPreferencesKey("wifi_allow_uploads")
        private val KEY_WIFI_REQUIRE_PIN = booleanPreferencesKey("wifi_require_pin")
        private val KEY_WIFI_CUSTOM_PIN = stringPreferencesKey("wifi_custom_pin")

        private val KEY_BATTERY_THERMAL_THRESHOLD = floatPreferencesKey("battery_thermal_threshold")

        val DEFAULT_PINNED_ROUTES = listOf("home", "files", "explore", "shell")
        val DEFAULT_ENABLED_MODULES =
            setOf("explore", "shell", "files", "audio", "battery", "wifi_share", "icons")

        fun normalizeDeviceId(raw: String): String {
            return raw
                .trim()
                .replace(Regex(""), "-")
                .replace(Regex(""), "")
                .take(64)
        }

        fun defaultDeviceName(): String {
            val model = (Build.MODEL ?: "").trim()
            return if (model.isBlank()) "Nexora Device" else model
        }

        fun isValidDeviceId(raw: String): Boolean {
            val normalized = normalizeDeviceId(raw)
            return normalized.length >= 2 && normalized == raw.trim()
        }

        fun normalizeServerUrl(raw: String): String {
            return raw.trim().trimEnd(*charArrayOf())
        }

        fun isValidServerUrl(raw: String): Boolean {
            val value = normalizeServerUrl(raw)
            return value.startsWith("http://") || value.startsWith("https://")
        }
    }

    val serverBaseUrlFlow: Flow<String> =
        dataStore.data.map { prefs -> prefs[KEY_SERVER_BASE_URL] ?: "" }

    val fcmTokenFlow: Flow<String> =
        dataStore.data.map { prefs -> prefs[KEY_FCM_TOKEN] ?: "" }

    val deviceIdFlow: Flow<String> =
        dataStore.data.map { prefs -> prefs[KEY_DEVICE_ID] ?: "" }

    val deviceNameFlow: Flow<String> =
        dataStore.data.map { prefs ->
            prefs[KEY_DEVICE_NAME]?.takeIf { it.isNotBlank() } ?: defaultDeviceName()
        }

    val onboardingCompletedFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_ONBOARDING_COMPLETED] ?: false }

    val themeModeFlow: Flow<ThemeMode> =
        dataStore.data.map { prefs ->
            val raw = prefs[KEY_THEME_MODE]
            ThemeMode.entries.firstOrNull { it.storageValue == raw } ?: ThemeMode.entries.first()
        }

    val accentPresetFlow: Flow<AccentPreset> =
        dataStore.data.map { prefs ->
            val raw = prefs[KEY_ACCENT_PRESET]
            AccentPreset.entries.firstOrNull { it.storageValue == raw } ?: AccentPreset.entries.first()
        }

    val keepScreenAwakeFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_KEEP_SCREEN_AWAKE] ?: false }

    val pinnedRoutesFlow: Flow<List<String>> =
        dataStore.data.map { prefs ->
            prefs[KEY_PINNED_ROUTES]
                ?.split(",")
                ?.filter { it.isNotBlank() }
                ?: DEFAULT_PINNED_ROUTES
        }

    val enabledModulesFlow: Flow<Set<String>> =
        dataStore.data.map { prefs -> prefs[KEY_ENABLED_MODULES] ?: DEFAULT_ENABLED_MODULES }

    val autoToggleAccessibilityFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_AUTO_TOGGLE_ACCESSIBILITY] ?: false }

    val autoSwitchImeFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_AUTO_SWITCH_IME] ?: false }

    val adbLastHostFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[KEY_ADB_LAST_HOST] }

    val adbLastPortFlow: Flow<Int?> =
        dataStore.data.map { prefs -> prefs[KEY_ADB_LAST_PORT] }

    val filesShowHiddenFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_FILES_SHOW_HIDDEN] ?: false }

    val filesConfirmDeleteFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_FILES_CONFIRM_DELETE] ?: true }

    val filesSortFieldFlow: Flow<FileSortField> =
        dataStore.data.map { prefs ->
            val raw = prefs[KEY_FILES_SORT_FIELD]
            FileSortField.entries.firstOrNull { it.name == raw } ?: FileSortField.entries.first()
        }

    val filesSortAscFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_FILES_SORT_ASC] ?: true }

    val filesEditorFontSizeFlow: Flow<Int> =
        dataStore.data.map { prefs -> prefs[KEY_FILES_EDITOR_FONT_SIZE] ?: 14 }

    val exploreDefaultAdbFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_EXPLORE_DEFAULT_ADB] ?: false }

    val wifiPortFlow: Flow<Int> =
        dataStore.data.map { prefs -> prefs[KEY_WIFI_PORT] ?: 8080 }

    val wifiAllowUploadsFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_WIFI_ALLOW_UPLOADS] ?: false }

    val wifiRequirePinFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_WIFI_REQUIRE_PIN] ?: false }

    val wifiCustomPinFlow: Flow<String?> =
        dataStore.data.map { prefs -> prefs[KEY_WIFI_CUSTOM_PIN] }

    val adbPairedFlow: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_ADB_PAIRED] ?: false }

    val batteryThermalThresholdFlow: Flow<Float> =
        dataStore.data.map { prefs -> prefs[KEY_BATTERY_THERMAL_THRESHOLD] ?: 45f }

    suspend fun getOrCreateDeviceId(): String {
        val currentId = dataStore.data.first()[KEY_DEVICE_ID]
        if (!currentId.isNullOrBlank()) return currentId
        val generated = buildStableDefaultDeviceId()
        var resolved = ""
        dataStore.edit { prefs ->
            val existingId = prefs[KEY_DEVICE_ID]
            if (existingId.isNullOrBlank()) {
                prefs[KEY_DEVICE_ID] = generated
                resolved = generated
            } else {
                resolved = existingId
            }
        }
        return resolved
    }

    suspend fun getDeviceName(): String {
        return deviceNameFlow.first()
    }

    suspend fun setDeviceId(deviceId: String) {
        val normalized = normalizeDeviceId(deviceId)
        if (normalized.isBlank()) return
        dataStore.edit { prefs ->
            prefs[KEY_DEVICE_ID] = normalized
        }
    }

    suspend fun setDeviceName(name: String) {
        val normalized = name.trim()
        dataStore.edit { prefs ->
            prefs[KEY_DEVICE_NAME] = normalized
        }
    }

    suspend fun getServerBaseUrl(): String {
        return serverBaseUrlFlow.first()
    }

    suspend fun setServerBaseUrl(url: String) {
        dataStore.edit { prefs ->
            prefs[KEY_SERVER_BASE_URL] = url
        }
    }

    suspend fun getFcmToken(): String {
        return fcmTokenFlow.first()
    }

    suspend fun setFcmToken(token: String) {
        dataStore.edit { prefs ->
            prefs[KEY_FCM_TOKEN] = token
        }
    }

    suspend fun setOnboardingCompleted(completed: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_ONBOARDING_COMPLETED] = completed
        }
    }

    suspend fun setThemeMode(mode: ThemeMode) {
        dataStore.edit { prefs ->
            prefs[KEY_THEME_MODE] = mode.storageValue
        }
    }

    suspend fun setAccentPreset(preset: AccentPreset) {
        dataStore.edit { prefs ->
            prefs[KEY_ACCENT_PRESET] = preset.storageValue
        }
    }

    suspend fun getKeepScreenAwake(): Boolean {
        return keepScreenAwakeFlow.first()
    }

    suspend fun setKeepScreenAwake(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_KEEP_SCREEN_AWAKE] = enabled
        }
    }

    suspend fun setPinnedRoutes(routes: List<String>) {
        val clean = routes
            .distinct()
            .take(4)
            .joinToString(",")
        dataStore.edit { prefs ->
            prefs[KEY_PINNED_ROUTES] = clean
        }
    }

    suspend fun setModuleEnabled(moduleId: String, enabled: Boolean) {
        dataStore.edit { prefs ->
            val current = prefs[KEY_ENABLED_MODULES] ?: DEFAULT_ENABLED_MODULES
            prefs[KEY_ENABLED_MODULES] = current.toMutableSet().apply {
                if (enabled) add(moduleId) else remove(moduleId)
            }
        }
    }

    suspend fun setEnabledModules(modules: Set<String>) {
        dataStore.edit { prefs ->
            prefs[KEY_ENABLED_MODULES] = modules
        }
    }

    suspend fun setAutoToggleAccessibility(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_AUTO_TOGGLE_ACCESSIBILITY] = enabled
        }
    }

    suspend fun setAutoSwitchIme(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_AUTO_SWITCH_IME] = enabled
        }
    }

    suspend fun getAutoToggleAccessibility(): Boolean {
        return autoToggleAccessibilityFlow.first()
    }

    suspend fun getAutoSwitchIme(): Boolean {
        return autoSwitchImeFlow.first()
    }

    suspend fun saveAdbEndpoint(host: String?, port: Int) {
        dataStore.edit { prefs ->
            if (host.isNullOrBlank()) {
                prefs.remove(KEY_ADB_LAST_HOST)
            } else {
                prefs[KEY_ADB_LAST_HOST] = host
            }
            prefs[KEY_ADB_LAST_PORT] = port
        }
    }

    suspend fun setAdbPaired(paired: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_ADB_PAIRED] = paired
        }
    }

    suspend fun setFilesShowHidden(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_FILES_SHOW_HIDDEN] = enabled
        }
    }

    suspend fun setFilesConfirmDelete(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_FILES_CONFIRM_DELETE] = enabled
        }
    }

    suspend fun setFilesSort(field: FileSortField, ascending: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_FILES_SORT_FIELD] = field.name
            prefs[KEY_FILES_SORT_ASC] = ascending
        }
    }

    suspend fun setFilesEditorFontSize(sp: Int) {
        dataStore.edit { prefs ->
            prefs[KEY_FILES_EDITOR_FONT_SIZE] = sp
        }
    }

    suspend fun setExploreDefaultAdb(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_EXPLORE_DEFAULT_ADB] = enabled
        }
    }

    suspend fun setWifiPort(port: Int) {
        dataStore.edit { prefs ->
            prefs[KEY_WIFI_PORT] = port
        }
    }

    suspend fun setWifiAllowUploads(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_WIFI_ALLOW_UPLOADS] = enabled
        }
    }

    suspend fun setWifiRequirePin(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_WIFI_REQUIRE_PIN] = enabled
        }
    }

    suspend fun setWifiCustomPin(pin: String) {
        dataStore.edit { prefs ->
            val clean = pin.trim()
            if (clean.isBlank()) {
                prefs.remove(KEY_WIFI_CUSTOM_PIN)
            } else {
                prefs[KEY_WIFI_CUSTOM_PIN] = clean
            }
        }
    }

    suspend fun setBatteryThermalThreshold(celsius: Float) {
        dataStore.edit { prefs ->
            prefs[KEY_BATTERY_THERMAL_THRESHOLD] = celsius
        }
    }

    fun defaultDeviceId(): String = buildStableDefaultDeviceId()

    // Model slug plus a short hash of the Android ID, or a random suffix when no ID is available.
    private fun buildStableDefaultDeviceId(): String {
        val modelSlug = (Build.MODEL ?: "")
            .lowercase()
            .replace(Regex(""), "-")
            .trim(*charArrayOf())
            .ifBlank { "android" }
            .take(18)
        val androidId = runCatching {
            Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (!androidId.isNullOrBlank()) {
            val hash = MessageDigest.getInstance("SHA-256")
                .digest(androidId.toByteArray(Charsets.UTF_8))
                .joinToString("") { "".format(it) }
                .take(8)
            return "$modelSlug-$hash"
        }
        return "$modelSlug-${UUID.randomUUID().toString().take(8)}"
    }

}
