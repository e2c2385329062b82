/*
 * Keeps named audio presets, each with a name, an icon and optional input and output device types,
 * as one JSON array string in SharedPreferences, and mirrors them into two StateFlows for
 * observers. Every change writes to prefs first and then calls loadProfiles, which rebuilds both
 * flows from the stored data, so the flows always match what was persisted. The active preset is
 * stored only as an id, and isActive and activeProfile are recomputed from it on each load. On
 * first construction four defaults are written before the first load.
 */
package com.zenvolix.host.features.audio

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

// ──────────────────────────────────────────────────────────────────────────────
// AudioProfileManager
//
// Stores and manages named audio presets — each preset pairs a preferred
// input (mic) device type with a preferred output (playback) device type.
//
// Profiles are persisted as a JSON array string in SharedPreferences under "profiles":
//   [ { "id":..., "name":..., "icon":..., "inputType":..., "outputType":... } ]
//
// Default presets (Meeting, Gaming, Studio Mic, Music) are seeded on first run.
// Only one profile can be active at a time.
// ──────────────────────────────────────────────────────────────────────────────

class AudioProfileManager(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _profiles = MutableStateFlow<List<AudioProfile>>(emptyList())
    val profiles: StateFlow<List<AudioProfile>> = _profiles.asStateFlow()

    private val _activeProfile = MutableStateFlow<AudioProfile?>(null)
    val activeProfile: StateFlow<AudioProfile?> = _activeProfile.asStateFlow()

    init {
        // The flag is set only after seeding, so defaults are written once; if the user later
        // deletes every preset, the defaults do not come back.
        if (!prefs.getBoolean(KEY_INITIALIZED, false)) {
            createDefaultPresets()
            prefs.edit().putBoolean(KEY_INITIALIZED, true).apply()
        }
        loadProfiles()
    }

    // ── Default presets ────────────────────────────────────────────────────────

    private fun createDefaultPresets() {
        // Ids are random UUIDs, so the same default gets a different id on each fresh install.
        val defaults = listOf(
            AudioProfile(
                id               = UUID.randomUUID().toString(),
                name             = "Meeting",
                icon             = "headset_mic",
                inputDeviceType  = AudioDeviceType.BLUETOOTH_MIC,
                outputDeviceType = AudioDeviceType.BLUETOOTH_AUDIO,
            ),
            AudioProfile(
                id               = UUID.randomUUID().toString(),
                name             = "Gaming",
                icon             = "sports_esports",
                inputDeviceType  = AudioDeviceType.PHONE_MIC,
                outputDeviceType = AudioDeviceType.SPEAKER,
            ),
            AudioProfile(
                id               = UUID.randomUUID().toString(),
                name             = "Studio Mic",
                icon             = "mic_external_on",
                inputDeviceType  = AudioDeviceType.USB_MIC,
                outputDeviceType = AudioDeviceType.WIRED_HEADPHONES,
            ),
            AudioProfile(
                id               = UUID.randomUUID().toString(),
                name             = "Music",
                icon             = "headphones",
                inputDeviceType  = null,
                outputDeviceType = AudioDeviceType.WIRED_HEADPHONES,
            ),
        )
        saveProfiles(defaults)
    }

    // ── CRUD ───────────────────────────────────────────────────────────────────

    fun createProfile(
        name             : String,
        icon             : String,
        inputType        : AudioDeviceType?,
        outputType       : AudioDeviceType?,
    ): AudioProfile {
        val profile = AudioProfile(
            id               = UUID.randomUUID().toString(),
            name             = name,
            icon             = icon,
            inputDeviceType  = inputType,
            outputDeviceType = outputType,
        )
        // Appends to the last loaded list. The reload that follows is what publishes the new
        // profile to the flows.
        saveProfiles(_profiles.value + profile)
        loadProfiles()
        return profile
    }

    fun deleteProfile(id: String) {
        // Clears the stored active id first, so the deleted profile's id does not stay stored as
        // active.
        if (_activeProfile.value?.id == id) deactivateProfile()
        saveProfiles(_profiles.value.filter { it.id != id })
        loadProfiles()
    }

    /**
     * Marks [id] as the only active profile.
     */
    fun activateProfile(id: String) {
        // The id is not checked against the list. An unknown id is stored, but after the reload
        // activeProfile is null and no profile is marked active.
        prefs.edit().putString(KEY_ACTIVE_ID, id).apply()
        loadProfiles()
    }

    fun deactivateProfile() {
        prefs.edit().remove(KEY_ACTIVE_ID).apply()
        // loadProfiles would also clear this, since no stored id matches.
        _activeProfile.value = null
        loadProfiles()
    }

    // ── Persistence ────────────────────────────────────────────────────────────

    private fun loadProfiles() {
        val json     = prefs.getString(KEY_PROFILES, "[]") ?: "[]"
        val activeId = prefs.getString(KEY_ACTIVE_ID, null)

        // Any malformed entry, such as one missing "id" or "name", makes the whole list empty, not
        // just that entry.
        val list = runCatching {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                // Blank or unrecognised device-type strings become null. The Music default stores
                // "" for its input, so it loads with a null input type. A stored name that
                // AudioDeviceType no longer has also becomes null instead of failing the load.
                AudioProfile(
                    id               = obj.getString("id"),
                    name             = obj.getString("name"),
                    icon             = obj.optString("icon", "headphones"),
                    inputDeviceType  = obj.optString("inputType", "").takeIf { it.isNotBlank() }
                        ?.let { runCatching { AudioDeviceType.valueOf(it) }.getOrNull() },
                    outputDeviceType = obj.optString("outputType", "").takeIf { it.isNotBlank() }
                        ?.let { runCatching { AudioDeviceType.valueOf(it) }.getOrNull() },
                    isActive         = obj.getString("id") == activeId,
                )
            }
        }.getOrDefault(emptyList())

        _profiles.value      = list
        // Derived from the loaded list, so a stored id with no matching profile gives null.
        _activeProfile.value = list.firstOrNull { it.id == activeId }
    }

    private fun saveProfiles(profiles: List<AudioProfile>) {
        val array = JSONArray()
        profiles.forEach { p ->
            array.put(JSONObject().apply {
                put("id",         p.id)
                put("name",       p.name)
                put("icon",       p.icon)
                // Null device types are written as "", which loadProfiles turns back into null.
                // isActive is not saved, because it is rebuilt from KEY_ACTIVE_ID.
                put("inputType",  p.inputDeviceType?.name ?: "")
                put("outputType", p.outputDeviceType?.name ?: "")
            })
        }
        // The whole array is rewritten on every save. apply() updates the in-memory prefs at once,
        // so the loadProfiles call that follows reads the new value.
        prefs.edit().putString(KEY_PROFILES, array.toString()).apply()
    }

    companion object {
        /**
         * The active id and the seeding flag are kept in the same prefs file as the profile list,
         * under separate keys.
         */
        private const val PREFS_NAME   = "studio_audio_profiles"
        private const val KEY_PROFILES = "profiles"
        private const val KEY_ACTIVE_ID = "active_profile_id"
        private const val KEY_INITIALIZED = "presets_initialized"
    }
}
