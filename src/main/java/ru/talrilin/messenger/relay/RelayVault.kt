/*
 * Stores relay state, a delivery journal and short-lived challenge receipts in one encrypted
 * preferences file. State carries revision and epoch counters. compareAndSwap writes only when the
 * caller's pair matches, and invalidate raises both so that older pairs fail. Public methods are
 * synchronized on the object, and stored strings are capped at 64 KiB of UTF-8 bytes.
 */
package ru.talrilin.messenger.relay

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject
import java.time.Instant
import kotlin.math.floor

object RelayVault {
    private const val LIMIT = 64 * 1024
    private var preferences: SharedPreferences? = null
    private val stateDurability = RelayDurability()
    private val journalDurability = RelayDurability()
 
    /**
     * Builds the encrypted preferences on first use and reuses the cached instance afterwards.
     */
    private fun prefs(context: Context): SharedPreferences =
        preferences ?: EncryptedSharedPreferences.create(
            context.applicationContext,
            "talrilin.relay.secure.v1",
            MasterKey.Builder(context.applicationContext, "talrilin.relay.master.v1")
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        ).also { preferences = it }

    private fun read(context: Context): JSONObject {
        stateDurability.ensure { prefs(context).edit().putString("state", it).commit() }
        val raw = prefs(context).getString("state", null)
            ?: return JSONObject().put("revision", 0).put("epoch", 0).put("state", JSONObject())
        require(raw.toByteArray().size <= LIMIT)

        val value = JSONObject(raw)

        listOf("revision", "epoch").forEach {
            val number = value.getDouble(it)

            // Counters must be non-negative whole numbers below the JavaScript safe integer limit.
            require(number >= 0 && number < 9_007_199_254_740_991.0 && number == floor(number))
        }

        // Throws unless state is present and is a JSON object.
        value.getJSONObject("state")
        return value
    }

    private fun write(context: Context, value: JSONObject) {
        val text = value.toString()
        require(text.toByteArray().size <= LIMIT)

        stateDurability.commit(text) { prefs(context).edit().putString("state", it).commit() }
    }

    @Synchronized
    fun snapshot(context: Context): String = read(context).toString()

    @Synchronized
    fun compareAndSwap(context: Context, revision: Double, epoch: Double, state: String): Boolean {
        require(state.toByteArray().size <= LIMIT)

        val current = read(context)

        // For stored revision 3 and epoch 1, a call with (3, 1) writes revision 4, and repeating
        // (3, 1) then returns false without writing.
        if (current.getDouble("revision") != revision || current.getDouble("epoch") != epoch) return false

        // Only revision advances here, and a state string that is not a JSON object throws before
        // anything is written.
        current.put("revision", current.getLong("revision") + 1).put("state", JSONObject(state))
        write(context, current)

        return true
    }

    @Synchronized
    fun invalidate(context: Context) {
        val current = read(context)
        current.put("revision", current.getLong("revision") + 1)
            .put("epoch", current.getLong("epoch") + 1)
        write(context, current)

        RelayCallWorker.resume(context)
    }

    @Synchronized
    fun <T> deliveryJournal(context: Context, operation: (JSONObject, JSONObject) -> T): T {
        journalDurability.ensure { prefs(context).edit().putString("deliveries", it).commit() }
        val raw = prefs(context).getString("deliveries", "{}")!!
        val journal = JSONObject(raw)
        val state = read(context)
        // Only the journal is saved back, and changes to the state object are discarded. An
        // oversized journal throws before committing, which leaves the stored one unchanged.
        val result = operation(state, journal)
        val updated = journal.toString()
        require(updated.toByteArray().size <= LIMIT)
        journalDurability.commit(updated) { prefs(context).edit().putString("deliveries", it).commit() }

        return result
    }

    @Synchronized
    fun rememberReceipt(context: Context, data: Map<String, String>): Boolean {
        // Returns false only for messages that are not version 1 challenges, and every other
        // message counts as handled.
        if (data["relay_version"] != "1" || data["relay_kind"] != "challenge") return false

        val id = data["relay_challenge_id"].orEmpty()
        val proof = data["relay_proof"].orEmpty()
        // A missing or unparsable timestamp becomes 0, which the window check below rejects.
        val expiry = runCatching { Instant.parse(data["relay_expires_at"].orEmpty()).toEpochMilli() }.getOrDefault(0L)
        val now = System.currentTimeMillis()

        // Invalid challenges are still reported as handled, just not stored.
        if (!Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(id)
            || !Regex("[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]").matches(proof)
            || expiry <= now || expiry > now + 330_000) return true

        val receipts = JSONObject(prefs(context).getString("receipts", "{}")!!)
        receipts.keys().asSequence().toList().forEach {
            if (receipts.getJSONObject(it).optLong("expiry") <= now) receipts.remove(it)
        }

        // At sixteen entries a new id evicts whichever key the iterator yields first, while an
        // existing id is overwritten instead.
        if (receipts.length() >= 16 && !receipts.has(id)) receipts.remove(receipts.keys().next())

        // Only the five relay fields are kept, and other message data is dropped.
        receipts.put(id, JSONObject().put("expiry", expiry).put("payload", JSONObject(
            data.filterKeys {
                it in setOf(
                    "relay_version", "relay_kind", "relay_challenge_id",
                    "relay_proof", "relay_expires_at"
                )
            }
        )))

        // Throws if the commit fails, so a true result means the receipt was saved.
        check(prefs(context).edit().putString("receipts", receipts.toString()).commit())

        return true
    }

    @Synchronized
    fun receipt(context: Context, id: String): String? {
        val receipts = JSONObject(prefs(context).getString("receipts", "{}")!!)
        val receipt = receipts.optJSONObject(id) ?: return null
        // Expired entries are removed on lookup, and the pruned map is saved before null is
        // returned.
        if (receipt.optLong("expiry") <= System.currentTimeMillis()) {
            receipts.remove(id)
            check(prefs(context).edit().putString("receipts", receipts.toString()).commit())

            return null
        }
        return receipt.getJSONObject("payload").toString()
    }
}
