/*
 * Guards the relay tokens that NativeCallRuntimeStore keeps for relay message records, running all
 * work under the store lock and then the RelayVault lock. session returns tokens only when the
 * record is current, the in-memory and persisted tokens agree, the access token matches the
 * record's owner, and the tokens are made durable. replace and finish re-check session under the
 * same locks, so a token swap or a delivery goes ahead only against the session just verified.
 */
package ru.talrilin.messenger.relay

import android.content.Context
import org.json.JSONObject
import ru.talrilin.messenger.calling.NativeCallRuntimeStore
import ru.talrilin.messenger.push.MessagePushNotificationManager
import ru.talrilin.messenger.system.AppBadgeManager

internal class RelayMessageAuthority(
    private val context: Context,
    private val current: (JSONObject) -> Boolean = {
        RelayDeliveryRuntime.isCurrent(context, it)
    }
) : RelayGatewayAuthority {
    override fun session(record: JSONObject): RelayGatewaySession? = locked {
        if (!current(record)) return@locked null
        val runtime = NativeCallRuntimeStore.readSession(context) ?: return@locked null
        val persisted = JSONObject(NativeCallRuntimeStore.readSessionJson(context).orEmpty())
        // The in-memory tokens must equal the persisted JSON, and the access token must belong to
        // the record's owner; any mismatch returns null.
        if (persisted.optString("accessToken") != runtime.accessToken ||
            persisted.optString("refreshToken") != runtime.refreshToken ||
            !RelayGatewayClient.matchesOwner(runtime.accessToken, record.getJSONObject("owner"))) return@locked null
        if (!NativeCallRuntimeStore.ensureRelayTokensDurable(context)) return@locked null
        RelayGatewaySession(runtime.accessToken, runtime.refreshToken)
    }

    override fun replace(
        record: JSONObject,
        expected: RelayGatewaySession,
        replacement: RelayGatewaySession
    ): Boolean = locked {
        // Data class equality compares both tokens, so replace returns false if either token
        // changed since expected was read.
        if (session(record) != expected ||
            !RelayGatewayClient.matchesOwner(replacement.access, record.getJSONObject("owner"))) return@locked false
        val runtime = NativeCallRuntimeStore.readSession(context) ?: return@locked false
        // When the store rejects the commit, this throws RelayGatewayFailure(true) instead of
        // returning false as the earlier checks do.
        if (
            !NativeCallRuntimeStore.commitTokensIfCurrent(
                context,
                runtime,
                record.getJSONObject("owner").getString("origin"),
                replacement.access,
                replacement.refresh
            )
        ) throw RelayGatewayFailure(true)
        true
    }

    fun finish(
        record: JSONObject,
        count: Int?,
        active: () -> Boolean
    ): Boolean = locked {
        // The first lambda also requires a valid session, so the current token state is checked
        // again when the consumer calls it.
        RelayMessageConsumer.finish(
            { active() && session(record) != null },
            { RelayDeliveryRuntime.claim(context, record) },
            {
                // With a null count, neither the badge nor the notification is updated; a
                // notification is shown only when message returns non-null.
                if (count != null) {
                    AppBadgeManager.setCount(context, count)
                    RelayMessageConsumer.message(record, count)?.let {
                        MessagePushNotificationManager.present(context, it)
                    }
                }
            }
        )
    }

    // Always takes the runtime store lock before the vault lock.
    private fun <T> locked(action: () -> T): T = synchronized(NativeCallRuntimeStore) {
        // JVM monitors are reentrant, so session can run inside replace and finish while both
        // locks are already held.
        synchronized(RelayVault) { action() }
    }
}
