/*
 * Coordinates relay-backed calls: it reads per-call state from RelayCallStore, requires
 * BackgroundCallHost to be enabled, and sends user operations through a per-id serializer to
 * either a conference or a one-to-one client. Ringing calls are presented once, tracked in the
 * shared `shown` set, and torn down by `clear`. Teardown happens either at once when the call is
 * not allowed or from a main-looper timer at the record's expiry.
 */
package ru.talrilin.messenger.relay

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.calling.BackgroundCallHost
import ru.talrilin.messenger.calling.CallNotificationManager
import ru.talrilin.messenger.calling.IncomingCallCoordinator
import ru.talrilin.messenger.calling.IncomingCallPushPayload

object RelayCallRuntime {
    private val http = RelayGatewayHTTP()
    private val actions = RelayCallSerial()
    /**
     * Ids currently presented. `add` returns false for a duplicate, so a second `present` does
     * nothing. Entries leave on `clear`, on a failed presentation and when the expiry timer fires.
     */
    private val shown = ConcurrentHashMap.newKeySet<String>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Non-relay ids always pass. Relay ids need the host enabled and a readable stored record, and
     * any exception counts as not allowed.
     */
    fun allowed(context: Context, id: String): Boolean = !RelayCallStore.isRelay(id) || runCatching {
        BackgroundCallHost.enabled(context) && RelayCallStore.read(context, id) != null
    }.getOrDefault(false)

    fun metadata(context: Context, id: String): JSONObject? {
        // Only the store read is guarded; a record missing any of the fields below makes this
        // method throw.
        val r = runCatching { RelayCallStore.read(context, id) }.getOrNull() ?: return null
        return JSONObject().put("reference", id).put("callId", r.getString("callId"))
            .put("generation", r.getLong("generation")).put("kind", r.getString("kind"))
            .put("sessionId", r.optString("sessionId")).put("owner", r.getJSONObject("record").getJSONObject("owner"))
    }

    fun pendingInput(context: Context): JSONObject? {
        if (!BackgroundCallHost.enabled(context)) return null
        val id = RelayCallStore.pendingInput(context) ?: return null
        val r = RelayCallStore.read(context, id) ?: return null
        // Pending input is reported only while the call is still in the "waiting" phase.
        if (r.getString("phase") != "waiting") return null
        return JSONObject().put("identity", metadata(context, id) ?: return null).put("reason", r.getString("inputReason"))
    }

    fun openInput(context: Context, id: String) {
        // The record is read again when the posted block runs, so a phase change after this call
        // is respected. A failing startActivity is ignored.
        handler.post {
            val r = runCatching { RelayCallStore.read(context, id) }.getOrNull()
            if (r?.optString("phase") == "waiting" && allowed(context, id))
                runCatching {
                    context.startActivity(Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }
        }
    }

    /**
     * The authority check runs per message: it accepts only while the stored record still exists
     * and `sameAuthority` matches it. `cleanup` is handed to the store read.
     */
    internal fun gateway(context: Context, id: String, cleanup: Boolean = false): RelayGatewayClient {
        return RelayGatewayClient(
            RelayMessageAuthority(context) { record ->
                val r = RelayCallStore.read(context, id, cleanup)
                r != null && RelayDeliveryInbox.sameAuthority(record, r.getJSONObject("record"))
            },
            http,
        )
    }

    suspend fun lookup(context: Context, record: JSONObject): JSONObject {
        val conference = record.getJSONObject("payload").getString("relay_call_kind") == "conference"
        val gateway = RelayGatewayClient(RelayMessageAuthority(context), http)
        // For a relay_call_id of "abc", a conference gives "/v1/conference-sessions/abc" and other
        // kinds give "/v1/calls/abc".
        val path = (if (conference) "/v1/conference-sessions/" else "/v1/calls/") +
            record.getJSONObject("payload").getString("relay_call_id")
        val raw = gateway.request(record, path)
        return try {
            if (conference) RelayConferencePolicy.invitation(record, raw)
            else RelayCallPolicy.snapshot(record, raw)
        } catch (e: Exception) {
            // Only policy parsing failures become RelayGatewayFailure(false); failures from
            // `gateway.request` propagate unchanged.
            throw RelayGatewayFailure(false)
        }
    }

    suspend fun request(context: Context, id: String, operation: String, input: JSONObject): JSONObject =
        actions.run(id) {
        require(BackgroundCallHost.enabled(context))
        // Only "leave" reads the record with the cleanup flag set.
        val started = RelayCallStore.read(context, id, operation == "leave")
        // "config" and a missing record both go to RelayCallClient, even for a conference.
        return@run if (started?.getString("kind") == "conference" && operation != "config") {
            RelayConferenceClient(
                { RelayCallStore.read(context, id, it) },
                { gateway(context, id, it) },
                { RelayCallStore.beginAnswer(context, id) },
                { RelayCallStore.awaitingInput(context, id, it) },
                { RelayCallStore.joined(context, id) },
                { RelayCallStore.remove(context, id) },
            ).request(operation, input)
        } else RelayCallClient(
            { RelayCallStore.read(context, id, it) },
            { gateway(context, id, it) },
            { RelayCallStore.beginAnswer(context, id) },
            { RelayCallStore.joined(context, id) },
            { RelayCallStore.remove(context, id) },
        ).request(operation, input)
    }

    fun present(context: Context, id: String) {
        val r = RelayCallStore.read(context, id) ?: return
        // `shown.add` runs last, so an id is reserved only when it is ringing and the host is
        // enabled.
        if (r.getString("phase") != "ringing" || !BackgroundCallHost.enabled(context) || !shown.add(id)) return
        try {
            val owner = r.getJSONObject("record").getJSONObject("owner")
            IncomingCallCoordinator.presentIncoming(context, IncomingCallPushPayload(
                callId = id, recipientUserId = owner.getString("userId"), invitationGeneration = r.getLong("generation"),
                kind = if (r.getString("kind") == "video") "video" else "audio", callerName = "Искра",
                source = "android_relay_call",
            ))
        } catch (e: Exception) {
            // Allow a later attempt to present the same call.
            shown.remove(id)
            throw e
        }
        // Presentation happens first; a call that is no longer allowed is then dismissed right
        // away.
        if (!allowed(context, id)) clear(context, id)
        handler.postDelayed({ shown.remove(id); val cur = runCatching { RelayCallStore.read(context, id) }.getOrNull()
            if (cur == null || cur.getString("phase") in listOf("ringing", "waiting")) clear(context, id) },
            (r.getLong("expires") - System.currentTimeMillis()).coerceAtLeast(1))
    }

    fun clear(context: Context, id: String) {
        // Removing the id lets a later `present` show this call again.
        shown.remove(id)
        CallNotificationManager.dismiss(context, "call:incoming:$id")
        IncomingCallCoordinator.clearIncomingPresentation(context, id)
        BackgroundCallHost.end(context, id)
    }
}
