/*
 * Remembers hashes of recently seen push event ids in SharedPreferences, so each id passes
 * shouldProcess only once during its one-hour retention. Every call reloads the JSON list and
 * drops expired entries. It rejects a known hash, or appends the new one and trims the oldest
 * entries at capacity, counting each evicting call. overflowCount and acknowledgeOverflow let a
 * caller read that counter and subtract what it has reported.
 */
package ru.talrilin.messenger.push

import android.content.Context

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

internal object PushEventDeduplicator {
    private const val PREFS = "talrilin_push_event_dedupe"
    private const val ENTRIES = "entries"
    private const val OVERFLOW_COUNT = "overflow_count"
    private const val CAPACITY = 4096
    private const val RETENTION_MS = 60 * 60 * 1000L

    @Synchronized
    fun shouldProcess(context: Context, eventId: String?): Boolean {
        val normalized = eventId?.trim().orEmpty()
        // Null or blank ids cannot be deduplicated, so they always pass.
        if (normalized.isEmpty()) return true

        val now = System.currentTimeMillis()
        // Storing the hex digest keeps each entry at 64 characters whatever the id's length.
        val key = sha256(normalized)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val entries = mutableListOf<Pair<String, Long>>()
        val raw = prefs.getString(ENTRIES, "[]").orEmpty()
        try {
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val itemKey = item.optString("key")
                val expiresAt = item.optLong("expires_at")
                if (itemKey.isNotEmpty() && expiresAt > now) entries.add(itemKey to expiresAt)
            }
        } catch (e: Exception) {
            // If the stored JSON cannot be parsed, the history is discarded and this event is
            // accepted.
            entries.clear()
        }

        if (entries.any { it.first == key }) return false

        var evicted = false
        // Entries stay in insertion order, so index 0 is the oldest; trimming to 4095 leaves room
        // for the new key.
        while (entries.size >= CAPACITY) {
            entries.removeAt(0)
            evicted = true
        }
        entries.add(key to now + RETENTION_MS)

        val nextArray = JSONArray()
        entries.forEach { (itemKey, expiresAt) ->
            nextArray.put(JSONObject().put("key", itemKey).put("expires_at", expiresAt))
        }
        val editor = prefs.edit().putString(ENTRIES, nextArray.toString())
        if (evicted) {
            // The counter rises by one per evicting call, not per removed entry.
            val evictions = prefs.getInt(OVERFLOW_COUNT, 0) + 1
            editor.putInt(OVERFLOW_COUNT, evictions)
        }
        editor.apply()

        return true
    }

    fun overflowCount(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(OVERFLOW_COUNT, 0)

    @Synchronized
    fun acknowledgeOverflow(context: Context, reportedCount: Int): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Example: stored 5 and reported 3 leaves 2; reported 7 leaves 0; a negative report counts
        // as 0.
        val next = (prefs.getInt(OVERFLOW_COUNT, 0).coerceAtLeast(0) - reportedCount.coerceAtLeast(0))
            .coerceAtLeast(0)
        prefs.edit().putInt(OVERFLOW_COUNT, next).apply()
        return next
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
