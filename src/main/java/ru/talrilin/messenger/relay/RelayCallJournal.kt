package ru.talrilin.messenger.relay

import java.util.UUID
import org.json.JSONObject

/**
 * Incoming relay call scopes, kept under their own key in the delivery journal beside the inbox's
 * seen and pending maps, so a scope and the claim of its delivery are committed together.
 */
object RelayCallJournal {
    private const val KEY = "calls"
    // Bounds the scopes so the journal stays inside the vault's 64 KiB limit.
    private const val MAX_SCOPES = 8

    fun scopes(journal: JSONObject): JSONObject =
        journal.optJSONObject(KEY) ?: JSONObject().also { journal.put(KEY, it) }

    private fun live(scope: JSONObject, now: Long, ownerCurrent: (JSONObject) -> Boolean) =
        runCatching { ownerCurrent(scope) && RelayCallPolicy.usable(scope, now) }.getOrDefault(false)

    /**
     * Stores a ringing call as a new scope and claims its delivery, so later resumes do not register
     * it again. A live scope for the same invitation keeps its id. Null when no room is left.
     */
    fun register(
        journal: JSONObject,
        record: JSONObject,
        call: JSONObject,
        now: Long,
        ownerCurrent: (JSONObject) -> Boolean,
    ): String? {
        val scope = RelayCallPolicy.newScope(record, call)
        val scopes = scopes(journal)
        // Scopes that no longer belong to the owner or have expired are dropped first.
        scopes.keys().asSequence().toList().forEach { id ->
            if (!live(scopes.getJSONObject(id), now, ownerCurrent)) scopes.remove(id)
        }
        val id = scopes.keys().asSequence().firstOrNull { id ->
            val existing = scopes.getJSONObject(id)
            existing.getString("callId") == scope.getString("callId") &&
                existing.getLong("generation") == scope.getLong("generation") &&
                existing.optString("sessionId") == scope.optString("sessionId")
        } ?: run {
            if (scopes.length() >= MAX_SCOPES) return null
            "relay:${UUID.randomUUID()}".also { scopes.put(it, scope) }
        }
        RelayDeliveryInbox.claim(journal, record)
        return id
    }

    fun find(
        journal: JSONObject,
        now: Long,
        ownerCurrent: (JSONObject) -> Boolean,
        matches: (JSONObject) -> Boolean,
    ): String? {
        val scopes = scopes(journal)
        return scopes.keys().asSequence().firstOrNull { id ->
            val scope = scopes.getJSONObject(id)
            live(scope, now, ownerCurrent) && matches(scope.getJSONObject("record"))
        }
    }

    /**
     * Removes every scope that is no longer the owner's or no longer usable; returns the removed
     * ids and the kept ones.
     */
    fun reconcile(
        journal: JSONObject,
        now: Long,
        ownerCurrent: (JSONObject) -> Boolean,
    ): Pair<List<String>, List<String>> {
        val scopes = scopes(journal)
        val (kept, removed) = scopes.keys().asSequence().toList()
            .partition { live(scopes.getJSONObject(it), now, ownerCurrent) }
        removed.forEach(scopes::remove)
        return removed to kept
    }
}
