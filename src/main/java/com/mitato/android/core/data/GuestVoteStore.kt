/*
 * Persists a guest's vote for each title as one JSON object in private SharedPreferences. All
 * reads and writes share a lazily loaded in-memory copy under one lock.
 */
package com.mitato.android.core.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class GuestVoteStore(context: Context) {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val lock = Any()
    /**
     * Filled on the first get or put and reused afterwards, so the stored string is never reread.
     */
    private var cache: LinkedHashMap<Int, Int>? = null

    fun get(titleId: Int): Int =
        synchronized(lock) { load()[titleId] ?: 0 }

    fun put(titleId: Int, vote: Int) {
        synchronized(lock) {
            if (titleId <= 0) return
            val values = load()
            // Removing a title before reinserting it moves a changed vote to the end of insertion
            // order, so trimming spares it. A vote of 0 only deletes the entry.
            values.remove(titleId)
            if (vote != 0) values[titleId] = vote.coerceIn(-1, 1)
            // Oldest entries are dropped first to keep the stored map bounded.
            while (values.size > MAX_ENTRIES) values.remove(values.keys.first())
            val encoded = JSONObject()
            values.forEach { (id, value) -> encoded.put(id.toString(), value) }
            prefs.edit().putString(KEY, encoded.toString()).apply()
        }
    }

    private fun load(): LinkedHashMap<Int, Int> {
        cache?.let { return it }
        val values = LinkedHashMap<Int, Int>()
        // Malformed stored JSON yields an empty map instead of an exception, and keys that are not
        // integers are skipped.
        runCatching {
            val encoded = JSONObject(prefs.getString(KEY, "{}") ?: "{}")
            val keys = encoded.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val id = key.toIntOrNull() ?: continue
                values[id] = encoded.optInt(key, 0)
            }
        }
        cache = values
        return values
    }

    private companion object {
        const val PREFS = "mitato_guest_votes"
        const val KEY = "votes"
        const val MAX_ENTRIES = 600
    }
}
