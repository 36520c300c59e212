/*
 * Keeps relay call state in the vault's delivery journal, keyed by "relay:" ids, and moves each
 * entry from ringing or waiting to answering and then joined. All journal access runs inside
 * locked, and nested calls such as beginAnswer calling read re-enter the same JVM monitors. An
 * entry counts only while its owner record is current and RelayCallPolicy finds it usable at the
 * current time. Mutators call read first to check this. Registration, lookup and reconciliation go
 * to RelayCallJournal with the same ownership test.
 */
package ru.talrilin.messenger.relay

import android.content.Context
import org.json.JSONObject
import ru.talrilin.messenger.calling.NativeCallRuntimeStore

object RelayCallStore {
    /**
     * read accepts only "relay:" followed by a lowercase hyphenated UUID; isRelay checks the
     * prefix alone, so an id can pass isRelay yet read returns null.
     */
    private val reference = Regex("relay:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    fun isRelay(id: String): Boolean = id.startsWith("relay:")
    // Holds the call runtime lock first, then the vault lock.
    fun <T> locked(action: () -> T): T = synchronized(NativeCallRuntimeStore) { synchronized(RelayVault) { action() } }
    private fun scopes(journal: JSONObject): JSONObject = RelayCallJournal.scopes(journal)
    /**
     * The flag is true only while the phase is "answering" or "joined"; a scope lacking record or
     * phase throws.
     */
    private fun ownerCurrent(context: Context, scope: JSONObject): Boolean = RelayDeliveryRuntime.isCurrent(
        context,
        scope.getJSONObject("record"),
        scope.getString("phase") in listOf("answering", "joined"),
    )

    /**
     * cleanup is forwarded to RelayCallPolicy.usable; ownership and usability are tested inside
     * the vault callback and again on the value it returns.
     */
    fun read(context: Context, id: String, cleanup: Boolean = false): JSONObject? = locked {
        if (!reference.matches(id)) return@locked null
        RelayVault.deliveryJournal(context) { _, journal ->
            scopes(journal).optJSONObject(id)?.takeIf { ownerCurrent(context, it) && RelayCallPolicy.usable(it, System.currentTimeMillis(), cleanup) }
        }?.takeIf { ownerCurrent(context, it) && RelayCallPolicy.usable(it, System.currentTimeMillis(), cleanup) }
    }
    fun register(context: Context, record: JSONObject, call: JSONObject): String? = locked {
        if (!RelayDeliveryRuntime.isCurrent(context, record)) return@locked null
        RelayVault.deliveryJournal(context) { _, journal ->
            RelayCallJournal.register(journal, record, call, System.currentTimeMillis()) { ownerCurrent(context, it) }
        }
    }

    fun beginAnswer(context: Context, id: String): Boolean = locked {
        val current = read(context, id) ?: return@locked false
        // Scopes already answering or joined report success unchanged, so a repeated call never
        // resets answerStarted.
        if (current.getString("phase") !in listOf("ringing", "waiting")) return@locked true
        RelayVault.deliveryJournal(context) { _, journal ->
            if (!RelayCallPolicy.usable(current, System.currentTimeMillis())) return@deliveryJournal false
            scopes(journal).getJSONObject(id).put("phase", "answering").put("answerStarted", System.currentTimeMillis())
            true
        }
    }

    /**
     * Any reason other than "password" or "approval" throws IllegalArgumentException; an entry
     * whose expires is at or before now stays as it was.
     */
    fun awaitingInput(context: Context, id: String, reason: String): Boolean = locked {
        require(reason in listOf("password", "approval"))
        val current = read(context, id) ?: return@locked false
        if (current.getLong("expires") <= System.currentTimeMillis()) return@locked false
        RelayVault.deliveryJournal(context) { _, journal ->
            scopes(journal).getJSONObject(id).put("phase", "waiting").put("inputReason", reason)
            true
        }
    }
    /**
     * Returns the first key, in the journal's key iteration order, of an owned, usable conference
     * waiting for password or approval; null if none.
     */
    fun pendingInput(context: Context): String? = locked { RelayVault.deliveryJournal(context) { _, journal ->
        val scopes = scopes(journal)
        scopes.keys().asSequence().firstOrNull { key ->
            val scope = scopes.getJSONObject(key)
            scope.optString("kind") == "conference" && scope.optString("phase") == "waiting" &&
                scope.optString("inputReason") in listOf("password", "approval") && ownerCurrent(context, scope) && RelayCallPolicy.usable(scope, System.currentTimeMillis())
        }
    } }
    fun joined(context: Context, id: String): Boolean = locked {
        read(context, id) ?: return@locked false
        RelayVault.deliveryJournal(context) { _, journal ->
            scopes(journal).getJSONObject(id).put("phase", "joined")
            true
        }
    }
    /**
     * The id and owner are not checked; an absent id leaves the journal unchanged.
     */
    fun remove(context: Context, id: String) = locked { RelayVault.deliveryJournal(context) { _, journal ->
        scopes(journal).remove(id)
        Unit
    } }
    fun find(context: Context, matches: (JSONObject) -> Boolean): String? = locked {
        RelayVault.deliveryJournal(context) { _, journal -> RelayCallJournal.find(journal, System.currentTimeMillis(), { ownerCurrent(context, it) }, matches) }
    }
    fun reconcile(context: Context): Pair<List<String>, List<String>> = locked {
        RelayVault.deliveryJournal(context) { _, journal -> RelayCallJournal.reconcile(journal, System.currentTimeMillis()) { ownerCurrent(context, it) } }
    }
}
