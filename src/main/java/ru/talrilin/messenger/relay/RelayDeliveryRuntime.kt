/*
 * Checks relay push payloads against the vault, the stored session, the API base URL and the
 * manifest's relay origin, then records, lists and claims them in the delivery journal. capture
 * authorizes a payload and offers it to the journal. pending authorizes journal entries twice:
 * once inside the journal and once through isCurrent. claim needs isCurrent and a matching vault
 * epoch before it marks the record. Every authorization here passes allowReplay = false.
 */
package ru.talrilin.messenger.relay

import android.content.Context
import android.content.pm.PackageManager

import org.json.JSONObject

import ru.talrilin.messenger.calling.NativeCallRuntimeStore

object RelayDeliveryRuntime {
    private fun buildOrigin(context: Context): String =
        context.packageManager.getApplicationInfo(
            context.packageName,
            PackageManager.GET_META_DATA,
        ).metaData?.getString("ru.talrilin.PUSH_RELAY_ORIGIN").orEmpty()

    /**
     * The session is read again on every call, so each authorization sees the session as it is
     * stored now.
     */
    private fun session(context: Context) = JSONObject(NativeCallRuntimeStore.readSessionJson(context).orEmpty())

    /**
     * Only isCurrent uses this helper. It checks against a vault snapshot rather than the vault
     * handed over inside deliveryJournal, and it is the only path that forwards joinedCall.
     */
    private fun authorize(
        context: Context,
        payload: JSONObject,
        vault: JSONObject,
        joinedCall: Boolean = false,
    ) = RelayDeliveryPolicy.authorize(
        payload,
        vault,
        session(context),
        NativeCallRuntimeStore.getApiBaseUrl(context),
        buildOrigin(context),
        allowReplay = false,
        joinedCall = joinedCall,
    )

    /**
     * Any exception, including a failed journal write, makes capture return false. Authorization
     * runs inside deliveryJournal, so the vault it checks is the one paired with the journal being
     * written.
     */
    fun capture(context: Context, payload: JSONObject): Boolean = runCatching {
        val sessionJson = session(context)
        val apiBaseUrl = NativeCallRuntimeStore.getApiBaseUrl(context)
        val buildOrigin = buildOrigin(context)
        val stored = RelayVault.deliveryJournal(context) { vault, journal ->
            val authorized = RelayDeliveryPolicy.authorize(
                payload,
                vault,
                sessionJson,
                apiBaseUrl,
                buildOrigin,
                allowReplay = false,
            ) ?: return@deliveryJournal false
            RelayDeliveryInbox.offer(journal, authorized, System.currentTimeMillis())
        }
        // The call worker is resumed for every payload, and whether or not it was stored. Only
        // message and badge kinds also wake the message worker.
        if (payload.optString("relay_kind") in listOf("message", "badge")) {
            RelayMessageWorker.resume(context)
        }
        RelayCallWorker.resume(context)
        stored
    }.getOrDefault(false)

    /**
     * Records pass two filters. Inside the journal, each record is re-authorized with the
     * journal's vault and must keep the same authority. Afterwards, isCurrent checks each one
     * against a fresh snapshot, so a record is dropped if the vault changed in between.
     */
    fun pending(context: Context): List<JSONObject> {
        val sessionJson = session(context)
        val apiBaseUrl = NativeCallRuntimeStore.getApiBaseUrl(context)
        val buildOrigin = buildOrigin(context)
        return RelayVault.deliveryJournal(context) { vault, journal ->
            RelayDeliveryInbox.pending(journal, System.currentTimeMillis()) { saved ->
                val authorized = RelayDeliveryPolicy.authorize(
                    saved.getJSONObject("payload"),
                    vault,
                    sessionJson,
                    apiBaseUrl,
                    buildOrigin,
                    allowReplay = false,
                ) ?: return@pending false
                RelayDeliveryInbox.sameAuthority(saved, authorized)
            }
        }.filter { isCurrent(context, it) }
    }

    /**
     * A missing payload, a rejected authorization or any thrown error gives false. The return
     * false exits the whole function directly.
     */
    fun isCurrent(context: Context, record: JSONObject, joinedCall: Boolean = false): Boolean = runCatching {
        val payload = record.getJSONObject("payload")
        val authorized = authorize(
            context,
            payload,
            JSONObject(RelayVault.snapshot(context)),
            joinedCall,
        ) ?: return false
        RelayDeliveryInbox.sameAuthority(record, authorized)
    }.getOrDefault(false)

    /**
     * The epoch is compared again under the journal, so a vault whose epoch changed after the
     * isCurrent check rejects the claim.
     */
    fun claim(context: Context, record: JSONObject): Boolean {
        if (!isCurrent(context, record)) return false
        return RelayVault.deliveryJournal(context) { vault, journal ->
            if (vault.getLong("epoch") != record.getLong("epoch")) return@deliveryJournal false
            RelayDeliveryInbox.claim(journal, record)
        }
    }
}
