/*
 * Sends requests with the access token to the record owner's origin and refreshes the token at
 * most once after a 401. After each HTTP call, current re-reads the session from the authority and
 * rejects it if its token claims no longer match the owner. A refreshed session is stored only
 * through authority.replace. If another writer changed the session in the meantime, the request is
 * retried with that writer's session. Failures the client detects are raised as
 * RelayGatewayFailure, and retryable is set for 408, 429, any 5xx or a replace that lost with no
 * visible winner.
 */
package ru.talrilin.messenger.relay

import java.util.Base64

import org.json.JSONObject

internal class RelayGatewayClient(
    private val authority: RelayGatewayAuthority,
    private val http: RelayGatewayTransport,
) {
    /**
     * A missing session throws a non-retryable failure with staleAuthority set. A token whose sub,
     * session_id or device_id differs from the owner's userId, sessionId or deviceId, or a refresh
     * token whose length is outside 1..16384, throws a non-retryable failure.
     */
    private fun current(record: JSONObject): RelayGatewaySession {
        val session = authority.session(record) ?: throw RelayGatewayFailure(retryable = false, staleAuthority = true)
        val owner = record.getJSONObject("owner")
        if (
            !matchesOwner(session.access, owner) ||
            session.refresh.length !in 1..16384
        ) {
            throw RelayGatewayFailure(retryable = false)
        }
        return session
    }

    /**
     * For example, 503 and 429 throw as retryable with that status, 404 throws as not retryable,
     * and 200 passes.
     */
    private fun checkStatus(response: RelayGatewayResponse) {
        if (response.status != 200) {
            val retryable = response.status in listOf(408, 429) || response.status in 500..599
            throw RelayGatewayFailure(retryable, status = response.status)
        }
    }

    suspend fun request(
        record: JSONObject,
        path: String,
        method: String = "GET",
        body: String? = null,
    ): JSONObject {
        val origin = record.getJSONObject("owner").getString("origin")
        val session = current(record)
        var response = http.execute(origin, path, session.access, body, method)
        // The result is discarded. The call only re-validates, so a session that was removed or
        // reassigned during the request throws before the response is used.
        current(record)
        if (response.status == 401) {
            val latest = current(record)
            // A refresh happens only if the session is still the one the request used. Otherwise
            // someone else has already replaced it, and the code skips straight to the retry with
            // the latest session.
            if (latest == session) {
                val refreshBody = JSONObject()
                    .put("refresh_token", latest.refresh)
                    .toString()
                // The refresh request carries no access token, only the refresh token in the body.
                val refresh = http.execute(origin, "/v1/auth/refresh", null, refreshBody, "POST")
                current(record)
                if (refresh.status == 200) {
                    // A missing key, a non-string value or a body that is not JSON makes the parse
                    // or cast throw, which is reported as non-retryable.
                    val next = try {
                        val payload = JSONObject(refresh.body)
                        RelayGatewaySession(
                            payload["access_token"] as String,
                            payload["refresh_token"] as String,
                        )
                    } catch (_: Exception) {
                        throw RelayGatewayFailure(retryable = false)
                    }
                    if (
                        !matchesOwner(next.access, record.getJSONObject("owner")) ||
                        next.refresh.length !in 1..16384
                    ) {
                        throw RelayGatewayFailure(retryable = false)
                    }
                    // If the replace lost and the stored session has since changed, another writer
                    // won, so the request is retried once with the winner's token and its result
                    // returned. If the session is unchanged, the failure is reported as retryable.
                    if (!authority.replace(record, latest, next)) {
                        if (current(record) != latest) {
                            response = http.execute(origin, path, current(record).access, body, method)
                            current(record)
                            checkStatus(response)
                            return try {
                                JSONObject(response.body)
                            } catch (_: Exception) {
                                throw RelayGatewayFailure(retryable = false)
                            }
                        }
                        throw RelayGatewayFailure(retryable = true)
                    }
                } else {
                    // A failed refresh is reported only if the session is still the same. If it
                    // was replaced meanwhile, control falls through to the retry with the new
                    // session.
                    if (current(record) == latest) {
                        checkStatus(refresh)
                    }
                }
            }
            // This second attempt uses whatever session is current. A second 401 reaches
            // checkStatus and is thrown as non-retryable.
            response = http.execute(origin, path, current(record).access, body, method)
            current(record)
        }
        checkStatus(response)
        return try {
            JSONObject(response.body)
        } catch (_: Exception) {
            throw RelayGatewayFailure(retryable = false)
        }
    }

    suspend fun notificationState(record: JSONObject): Int {
        val data = request(record, "/v1/notifications/state")
        return try {
            // For example, 3 passes, while 3.5 fails the whole-number test, -1 fails the lower
            // bound, and the string "3" fails the Number check. Each failure becomes a
            // non-retryable failure.
            val count = data.get("badge_count")
            // Must be a non-negative whole number that fits in an Int
            require(
                count is Number &&
                    count.toDouble() >= 0.0 &&
                    count.toDouble() <= Int.MAX_VALUE.toDouble() &&
                    count.toDouble() == count.toInt().toDouble(),
            )
            count.toInt()
        } catch (_: Exception) {
            throw RelayGatewayFailure(retryable = false)
        }
    }

    companion object {
        /**
         * The access token must have three dot-separated base64url segments. The middle segment is
         * decoded as JSON, and each of the three claims must be a string equal to the matching
         * owner field. Any error, including an owner field that is absent, gives false. For
         * example, a numeric sub fails the is String check.
         */
        fun matchesOwner(access: String, owner: JSONObject): Boolean {
            return try {
                require(access.length in 1..16384)
                require(
                    Regex("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
                        .matches(access),
                )
                val payloadPart = access.split('.')[1]
                val payload = JSONObject(Base64.getUrlDecoder().decode(payloadPart).decodeToString())
                listOf(
                    "sub" to "userId",
                    "session_id" to "sessionId",
                    "device_id" to "deviceId",
                ).all { (claim, field) ->
                    payload.opt(claim) is String && payload.getString(claim) == owner.getString(field)
                }
            } catch (_: Throwable) {
                false
            }
        }
    }
}
