/*
 * Persists favourite paths and recent file actions as JSON array strings in private shared
 * preferences. Both readers drop paths no longer on disk and fall back to an empty list on any
 * parse failure. Each writer starts from its reader's result, so stale or unreadable entries are
 * discarded on the next write. Recents are returned newest first.
 */
package com.zenvolix.host.features.files

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class FilePreferenceRepository(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("studio_file_prefs", Context.MODE_PRIVATE)

    fun getFavourites(): List<String> {
        return runCatching {
            val raw = prefs.getString(KEY_FAVOURITES, "[]") ?: "[]"
            val array = JSONArray(raw)
            (0 until array.length())
                .map { index -> array.getString(index) }
                .filter { path -> File(path).exists() }
        }.getOrElse { emptyList() }
    }

    fun toggleFavourite(path: String): List<String> {
        val current = getFavourites().toMutableList()
        // remove returns false when the path was absent, so this one check either removes an
        // existing favourite or appends a new one.
        if (!current.remove(path)) {
            current.add(path)
        }
        val array = JSONArray()
        current.forEach { array.put(it) }
        prefs.edit().putString(KEY_FAVOURITES, array.toString()).apply()
        return current
    }

    fun getRecents(): List<RecentFileEntry> {
        return runCatching {
            val raw = prefs.getString(KEY_RECENTS, "[]") ?: "[]"
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val obj = array.getJSONObject(index)
                RecentFileEntry(
                    path = obj.getString("path"),
                    action = obj.getString("action"),
                    timestamp = obj.getLong("timestamp")
                )
            }.filter { File(it.path).exists() }
             .sortedByDescending { it.timestamp }
        }.getOrElse { emptyList() }
    }

    fun addRecent(path: String, action: String) {
        val list = getRecents().toMutableList()
        // Drops any earlier entry for this path so that it appears only once, at the front, with
        // the current time.
        list.removeAll { it.path == path }
        list.add(0, RecentFileEntry(path, action, System.currentTimeMillis()))
        // Because the new entry sits at index 0, take(30) keeps the newest thirty: thirty stored
        // entries plus one new one drops the oldest.
        val limited = list.take(30)
        val array = JSONArray()
        limited.forEach { entry ->
            array.put(JSONObject().apply {
                put("path", entry.path)
                put("action", entry.action)
                put("timestamp", entry.timestamp)
            })
        }
        prefs.edit().putString(KEY_RECENTS, array.toString()).apply()
    }

    companion object {
        private const val KEY_FAVOURITES = "favourites"
        private const val KEY_RECENTS = "recents"
    }
}
