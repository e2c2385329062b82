/*
 * Keeps a newest-first, size-capped history of audio events and mirrors it to private
 * SharedPreferences as a JSON array. The constructor loads the stored history. The synchronized
 * log and clear methods then update the StateFlow and storage together, and export renders the
 * current list as text.
 */
package com.zenvolix.host.features.audio

import android.content.Context

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

class AudioEventLog(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _events = MutableStateFlow<List<AudioEvent>>(emptyList())
    val events: StateFlow<List<AudioEvent>> = _events.asStateFlow()

    companion object {
        private const val PREFS_NAME = "studio_audio_event_log"
        private const val KEY_EVENTS = "events"
        // With 200 entries already kept, a new log call adds one at the front and drops the
        // oldest, leaving 200.
        private const val MAX_EVENTS = 200
    }

    /**
     * Loads before any log call can run, so new events are prepended to the stored history.
     */
    init {
        loadEvents()
    }

    @Synchronized
    fun log(type: AudioEventType, description: String, deviceName: String? = null) {
        val newEvent = AudioEvent(
            timestamp = System.currentTimeMillis(),
            type = type,
            description = description,
            deviceName = deviceName
        )
        // Copying the list means the flow gets a new list instead of a mutated one.
        val currentList = _events.value.toMutableList()
        currentList.add(0, newEvent)
        if (currentList.size > MAX_EVENTS) {
            // Trims in place; 201 entries lose only index 200.
            currentList.subList(MAX_EVENTS, currentList.size).clear()
        }
        _events.value = currentList
        // Stores the whole trimmed list on every call, so storage matches the flow.
        saveEvents(currentList)
    }

    @Synchronized
    fun clear() {
        _events.value = emptyList()
        prefs.edit().remove(KEY_EVENTS).apply()
    }

    fun export(): String {
        // The header and every entry use the device locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())
        val builder = StringBuilder()
        builder.appendLine("=== ZENVOLIX STUDIO AUDIO MATRIX LOGS ===")
        builder.appendLine("Exported: ${sdf.format(Date())}")
        builder.appendLine()
        for (event in _events.value) {
            val time = sdf.format(Date(event.timestamp))
            val device = if (event.deviceName != null) " (${event.deviceName})" else ""
            builder.appendLine("[$time] [${event.type.name}] ${event.description}$device")
        }
        return builder.toString()
    }

    private fun loadEvents() {
        // A missing key parses as an empty array.
        val stored = prefs.getString(KEY_EVENTS, "[]") ?: "[]"
        // Any bad entry fails the whole parse, for example an unknown type name that makes valueOf
        // throw, and the history then starts empty.
        runCatching {
            val array = JSONArray(stored)
            val list = mutableListOf<AudioEvent>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                list.add(
                    AudioEvent(
                        timestamp = obj.getLong("timestamp"),
                        type = AudioEventType.valueOf(obj.getString("type")),
                        description = obj.getString("description"),
                        deviceName = if (obj.has("deviceName")) obj.getString("deviceName") else null
                    )
                )
            }
            _events.value = list
        }.onFailure {
            _events.value = emptyList()
        }
    }

    private fun saveEvents(list: List<AudioEvent>) {
        runCatching {
            val array = JSONArray()
            for (event in list) {
                array.put(
                    JSONObject().apply {
                        put("timestamp", event.timestamp)
                        put("type", event.type.name)
                        put("description", event.description)
                        // The key is written only when a name exists, matching the has check in
                        // loadEvents that restores null.
                        if (event.deviceName != null) {
                            put("deviceName", event.deviceName)
                        }
                    }
                )
            }
            // If building the JSON throws, runCatching skips this write, so stored data stays
            // unchanged.
            prefs.edit().putString(KEY_EVENTS, array.toString()).apply()
        }
    }
}
