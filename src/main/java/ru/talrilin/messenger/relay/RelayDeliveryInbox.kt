/*
 * Keeps a JSON journal of relay deliveries with two maps: seen, from event key to expiry in epoch
 * milliseconds, used for deduplication, and pending, from key to the record waiting to be handled.
 * Every public entry point first gets both maps through maps. offer and pending also prune entries
 * whose expiry has passed, dropping their pending copies too. Records are expected to hold a
 * payload object with relay_handle, relay_generation, relay_event_id and relay_expires_at, plus
 * epoch and owner fields for sameAuthority.
 */
package ru.talrilin.messenger.relay

import java.time.Instant
import org.json.JSONObject

object RelayDeliveryInbox {
    const val MAX_PENDING = 32
    const val MAX_SEEN = 256

    private fun expiry(record: JSONObject) =
        Instant.parse(record.getJSONObject("payload").getString("relay_expires_at")).toEpochMilli()

    /**
     * Identity is the handle, generation and event id joined by colons, so the same event id under
     * another generation gets a distinct key.
     */
    fun key(record: JSONObject) = with(record.getJSONObject("payload")) {
        "${getString("relay_handle")}:${getString("relay_generation")}:${getString("relay_event_id")}"
    }

    private fun maps(journal: JSONObject): Pair<JSONObject, JSONObject> {
        if (!journal.has("seen") && !journal.has("pending")) {
            journal.put("seen", JSONObject()).put("pending", JSONObject())
        }
        return journal.getJSONObject("seen") to journal.getJSONObject("pending")
    }

    // Creates the empty seen and pending maps when the journal has neither.
    fun prepare(journal: JSONObject) { maps(journal) }

    private fun prune(seen: JSONObject, pending: JSONObject, now: Long) {
        // Keys are copied to a list first so that entries can be removed during the loop; an entry
        // expiring exactly at now counts as expired.
        seen.keys().asSequence().toList().forEach {
            if (seen.getLong(it) <= now) {
                seen.remove(it)
                pending.remove(it)
            }
        }
    }

    /**
     * Refuses a key already seen, full maps (256 seen or 32 pending, counted after pruning) or a
     * record already expired; on success it records the key with its expiry and queues the record.
     */
    fun offer(journal: JSONObject, record: JSONObject, now: Long): Boolean {
        val (seen, pending) = maps(journal)
        prune(seen, pending, now)
        val id = key(record)
        if (seen.has(id) || seen.length() >= MAX_SEEN || pending.length() >= MAX_PENDING ||
            expiry(record) <= now) return false
        seen.put(id, expiry(record))
        pending.put(id, record)
        return true
    }

    fun pending(
        journal: JSONObject,
        now: Long,
        current: (JSONObject) -> Boolean,
    ): List<JSONObject> {
        val (seen, pending) = maps(journal)
        prune(seen, pending, now)
        // Records failing current are removed from pending but stay in seen, so a later offer of
        // the same event is still refused until it expires.
        return pending.keys().asSequence().toList().mapNotNull { key ->
            pending.getJSONObject(key).takeIf(current) ?: pending.remove(key).let { null }
        }
    }

    /**
     * Only the pending copy is removed and the seen entry stays, blocking a replay; returns false
     * when the record was not pending.
     */
    fun claim(journal: JSONObject, record: JSONObject): Boolean =
        maps(journal).second.remove(key(record)) != null

    /**
     * Two records share authority only when the epoch and all five owner fields match exactly; a
     * missing field makes the JSON getters throw instead of returning false.
     */
    fun sameAuthority(left: JSONObject, right: JSONObject) =
        left.getLong("epoch") == right.getLong("epoch") && listOf("origin", "instanceId", "userId", "sessionId", "deviceId")
            .all { left.getJSONObject("owner").getString(it) == right.getJSONObject("owner").getString(it) }
}
