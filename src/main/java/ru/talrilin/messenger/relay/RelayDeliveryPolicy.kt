/*
 * Checks an incoming relay push payload against the persisted vault binding and the current
 * session, and returns a normalized delivery record or null. authorize checks both origins first.
 * It then checks the vault state and the server context, and the access token claims. After that
 * come the binding and owner, and finally the payload's handle, generation, event id, kind, expiry
 * and call fields. Each failed check throws inside runCatching, so every rejection becomes null.
 * The record it returns holds only the known payload fields, the epoch and the owner, which is
 * what the inbox keys and compares on.
 */
package ru.talrilin.messenger.relay

import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

object RelayDeliveryPolicy {
    private val uuid = Regex("")
    private val secret = Regex("")
    private val timestamp = Regex("")

    private fun id(value: String) = uuid.matches(value) && value != ""

    // Missing or non-string fields fail the surrounding authorization.
    private fun text(value: JSONObject, key: String): String =
        checkNotNull(value.opt(key) as? String) { "Invalid relay authority" }

    /**
     * Accepts only non-negative whole numbers up to 2^53 − 1, the largest integer a double holds
     * exactly, so 3.5 or 1e20 fail; a missing key throws from get before the null check.
     */
    private fun number(value: JSONObject, key: String): Long {
        val raw = checkNotNull(value.get(key) as? Number) { "Invalid relay authority" }
        val exact = raw.toDouble()
        require(exact >= 0 && exact <= 9_007_199_254_740_991.0 &&
            exact == raw.toLong().toDouble())
        return raw.toLong()
    }

    private fun origin(value: String, development: Boolean = false): Boolean {
        return runCatching {
            val uri = URI(value)
            val loopback = uri.host == "localhost" || uri.host == "[::1]" ||
                uri.host == "::1" || uri.host?.split(*charArrayOf())?.let { parts ->
                parts.size == 4 && parts[0] == "127" && parts.all {
                    // Each part must parse to 0–255 and equal its own integer rendering, which
                    // rejects leading zeros such as 01.
                    it.toIntOrNull()?.let { part -> part in 0..255 } == true &&
                        it == it.toInt().toString()
                }
            } == true
            val secure = uri.scheme == "https" || (development && loopback &&
                uri.scheme == "http")
            secure && !uri.host.isNullOrEmpty() && uri.host == uri.host.lowercase(Locale.ROOT) &&
                uri.rawUserInfo == null && uri.rawPath.isNullOrEmpty() &&
                uri.rawQuery == null && uri.rawFragment == null &&
                uri.port != (if (uri.scheme == "https") 443 else 80) &&
                (uri.port == -1 || uri.port in 1..65535) && value.length <= 2048
        }.getOrDefault(false)
    }

    fun authorize(
        payload: JSONObject,
        vault: JSONObject,
        session: JSONObject,
        selectedOrigin: String,
        buildRelayOrigin: String,
        now: Long = System.currentTimeMillis(),
        development: Boolean = false,
        allowReplay: Boolean = false,
        joinedCall: Boolean = false,
    ): JSONObject? = runCatching {
        // Only the selected origin may use the development loopback exception; the build relay
        // origin never does.
        require(origin(buildRelayOrigin) && origin(selectedOrigin, development))
        val state = vault.getJSONObject("state")
        // The vault state must be version 1 and bound to the same relay origin as the build.
        require(number(state, "version") == 1L &&
            text(state, "relayOrigin") == buildRelayOrigin)
        val binding = state.getJSONObject("binding")
        val owner = binding.getJSONObject("owner")
        val serverContext = session.getJSONObject("serverContext")
        val user = session.getJSONObject("user")
        require(
            text(serverContext, "origin") == selectedOrigin &&
                text(serverContext, "pushMode") == "relay" &&
                text(serverContext, "relayId") == "" &&
                serverContext.opt("relayEnrolled") == true,
        )
        val instanceId = text(serverContext, "instanceId")
        val userId = text(user, "")
        require(id(instanceId) && id(userId))
        // The token must be 1 to 16384 characters with exactly three segments; the middle one is
        // Base64url-decoded as UTF-8 JSON claims.
        val parts = text(session, "accessToken").also {
            require(it.length in 1..16_384)
        }.split(*charArrayOf())
        require(parts.size == 3)
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1]),
            Charsets.UTF_8))
        val sessionId = text(claims, "session_id")
        val deviceId = text(claims, "device_id")
        // The token subject must be the session user, and the device id must be 1 to 256
        // characters.
        require(id(sessionId) && text(claims, "sub") == userId &&
            deviceId.length > 0 && deviceId.length <= 256)

        // Every bound relay value still has to match the current token,
        // selected server and persisted owner epoch.
        val epoch = number(vault, "epoch")
        // This top-level vault epoch is the value the returned record carries.
        require(number(binding, "epoch") == epoch)
        require(text(binding, "origin") == selectedOrigin &&
            text(binding, "server_id") == instanceId)
        require(text(owner, "origin") == selectedOrigin &&
            text(owner, "instanceId") == instanceId &&
            text(owner, "userId") == userId && text(owner, "sessionId") == sessionId &&
            text(owner, "deviceId") == deviceId)
        val handle = text(binding, "handle")
        val generation = number(binding, "generation")
        // The generation must be positive, and the payload must name the bound handle.
        require(secret.matches(handle) && generation > 0 &&
            text(payload, "relay_version") == "1" && text(payload, "relay_handle") == handle)
        // Compared as text, so generation 7 must arrive as the string "7", not a number.
        require(text(payload, "relay_generation") == generation.toString())

        val eventId = text(payload, "relay_event_id")
        val kind = text(payload, "relay_kind")
        require(id(eventId) && kind in setOf("message", "badge", "call"))
        val expires = text(payload, "relay_expires_at")
        require(timestamp.matches(expires))
        val expiresAt = Instant.parse(expires).toEpochMilli()
        // Windows are 2 minutes for calls, 10 for badges and 1 hour for messages; a badge checked
        // at now may expire at most 630000 ms later.
        val maximum = when (kind) {
            "call" -> 120_000L; "badge" -> 600_000L; else -> 3_600_000L }
        // An expired call event is still accepted while the call is joined.
        // Every event must expire within its kind's window plus 30 seconds.
        require((expiresAt > now || (joinedCall && kind == "call")) &&
            expiresAt <= now + maximum + 30_000)

        // Only the known relay fields are copied, so extra fields in the incoming payload are
        // dropped.
        val relayPayload =
            JSONObject()
                .put("relay_version", "1").put("relay_kind", kind)
                .put("relay_handle", handle).put("relay_generation", generation.toString())
                .put("relay_event_id", eventId).put("relay_expires_at", expires)
        // Call events must carry a call id and one of three call kinds, and the other kinds must
        // carry neither call field.
        if (kind == "call") {
            val callId = text(payload, "relay_call_id")
            val callKind = text(payload, "relay_call_kind")
            require(id(callId) && callKind in setOf("audio", "video", "conference"))
            relayPayload.put("relay_call_id", callId)
                .put("relay_call_kind", callKind)
        } else {
            require(!payload.has("relay_call_id") && !payload.has("relay_call_kind"))
        }
        // The owner block is built from session and token values, which the checks above proved
        // equal to the persisted owner.
        JSONObject()
            .put("payload", relayPayload)
            .put("epoch", epoch)
            .put(
                "owner",
                JSONObject()
                    .put("origin", selectedOrigin).put("instanceId", instanceId)
                    .put("userId", userId).put("sessionId", sessionId)
                    .put("deviceId", deviceId),
            )
    }.getOrNull()
}
