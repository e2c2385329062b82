/*
 * Keeps automation rules that link a device-event trigger to an audio profile id, stores them as a
 * JSON array in private SharedPreferences, and exposes them as a StateFlow. Each change builds a
 * new list from the current flow value, saves it, then reloads it, so the flow holds exactly what
 * parses back. onDeviceEvent selects the enabled rules for a trigger and applies each matching
 * profile through the given repository, in list order.
 */
package com.zenvolix.host.features.audio

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class AudioAutomationEngine(
    private val profileManager: AudioProfileManager,
    context: Context
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _rules = MutableStateFlow<List<AutomationRule>>(emptyList())
    val rules = _rules.asStateFlow()

    /**
     * Loads saved rules first, so that later changes build on what was stored rather than on an
     * empty list.
     */
    init {
        loadRules()
    }

    fun addRule(trigger: AutomationTrigger, profileId: String): AutomationRule {
        val newRule = AutomationRule(
            id = UUID.randomUUID().toString(),
            trigger = trigger,
            profileId = profileId,
            enabled = true
        )
        val newList = _rules.value + newRule
        saveRules(newList)
        // apply() updates the in-memory preferences at once, so this reload reads the list just
        // written, even before the disk write finishes.
        loadRules()
        return newRule
    }

    fun removeRule(id: String) {
        val newList = _rules.value.filter { it.id != id }
        saveRules(newList)
        loadRules()
    }

    fun toggleRule(id: String, enabled: Boolean) {
        val newList = _rules.value.map {
            if (it.id == id) it.copy(enabled = enabled) else it
        }
        saveRules(newList)
        loadRules()
    }

    fun onDeviceEvent(trigger: AutomationTrigger, repository: AudioMatrixRepository) {
        val activeRules = _rules.value.filter { it.enabled && it.trigger == trigger }
        if (activeRules.isEmpty()) return

        for (rule in activeRules) {
            // A rule whose profile id no longer matches any profile is skipped without any error.
            val profile = profileManager.profiles.value.find { it.id == rule.profileId }
            if (profile != null) {
                repository.applyProfile(profile)
            }
        }
    }

    private fun loadRules() {
        val json = prefs.getString(KEY_RULES, "[]") ?: "[]"
        val list = try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                AutomationRule(
                    id = obj.getString("id"),
                    trigger = runCatching { AutomationTrigger.valueOf(obj.getString("trigger")) }
                        .getOrDefault(AutomationTrigger.BLUETOOTH_CONNECTED),
                    profileId = obj.getString("profileId"),
                    enabled = obj.optBoolean("enabled", true)
                )
            }
        } catch (_: Throwable) {
            // One bad entry, such as one missing "id", empties the whole list, and the next save
            // overwrites the stored rules with that list.
            emptyList()
        }
        _rules.value = list
    }

    private fun saveRules(rules: List<AutomationRule>) {
        val arr = JSONArray()
        rules.forEach { r ->
            val obj = JSONObject()
            obj.put("id", r.id)
            obj.put("trigger", r.trigger.name)
            obj.put("profileId", r.profileId)
            obj.put("enabled", r.enabled)
            arr.put(obj)
        }
        prefs.edit().putString(KEY_RULES, arr.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "studio_audio_automation"
        private const val KEY_RULES = "rules"
    }
}
