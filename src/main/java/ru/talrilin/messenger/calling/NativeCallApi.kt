/*
 * Talks over HTTP to the call backend for native call handling. It reads invitation state, call
 * snapshots and call config, and sends answer, leave, participant updates and diagnostics. Every
 * API request except the token refresh goes through requestAuthorized. That method reads the
 * stored session and base URL, runs the request on the IO dispatcher and checks that the account
 * and optional request scope are unchanged around it. On a 401 it refreshes the token once and
 * retries. Non-2xx results become NativeCallHttpException, and call bodies are turned into
 * NativeCallSnapshot by parseCallResponse.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.util.Log
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * When invitationTimeoutMs is set it replaces both the connect timeout (default 12000 ms) and the
 * read timeout (default 18000 ms) in requestRaw.
 */
class NativeCallApi(
    private val appContext: Context,
    private val invitationTimeoutMs: Int? = null
) {
    private companion object {
        private const val TAG = "TalrilinNativeCallApi"
    }

    /**
     * A non-empty sessionId selects the conference endpoint, built from conferenceId with callId
     * unused; otherwise the call endpoint is read. A missing root object yields an empty state
     * with generation 1.
     */
    suspend fun incomingInvitation(
        callId: String,
        conferenceId: String = "",
        sessionId: String = "",
        expectedGeneration: Long = 1L
    ): NativeIncomingInvitation {
        val conference = sessionId.isNotEmpty()
        val path = if (conference) "/v1/conferences/$conferenceId" else "/v1/calls/$callId"
        val body = requestAuthorized("GET", path).body
        val root = JSONObject(body).optJSONObject(if (conference) "conference" else "call")
            ?: return NativeIncomingInvitation("", 1L)
        if (conference) {
            // A different active session means the invitation belongs to an older session, so it
            // is reported as expired with the caller's expectedGeneration rather than the server's
            // value.
            if (root.optString("active_session_id") != sessionId) {
                return NativeIncomingInvitation("expired", expectedGeneration)
            }
            // A conference that is not ongoing is expired, and here the server generation is
            // preferred, falling back to expectedGeneration.
            if (root.optString("status") != "ongoing") {
                return NativeIncomingInvitation(
                    "expired",
                    root.optLong("current_user_invitation_generation", expectedGeneration)
                )
            }
            // The fallback here is 1, not expectedGeneration, unlike the expired branch above.
            val generation = root.optLong("current_user_invitation_generation", 1L)
            val deadline = root.optString("current_user_invitation_deadline")
            // An unparsable deadline counts as not yet passed.
            val expiredByDeadline = runCatching {
                // Instant.parse needs ISO-8601, so an empty or missing deadline throws and becomes
                // false. A deadline exactly equal to now counts as passed because the comparison
                // is <=.
                Instant.parse(deadline).toEpochMilli() <= System.currentTimeMillis()
            }.getOrDefault(false)
            var state = root.optString("current_user_invitation_state")
            // Only a ringing invitation is turned into unanswered; any other state is returned as
            // the server sent it.
            if (expiredByDeadline && state == "ringing") state = "unanswered"
            return NativeIncomingInvitation(state, generation)
        }
        // For one-to-one calls the first participant whose user_id matches the stored current user
        // decides the result.
        val currentUserId = IncomingInvitationStore.currentUserId(appContext)
        val participants = root.optJSONArray("participants") ?: JSONArray()
        for (index in 0 until participants.length()) {
            val participant = participants.optJSONObject(index) ?: continue
            if (participant.optString("user_id") != currentUserId) continue
            val status = root.optString("status")
            // A terminal call status overrides the participant's own state, so a participant still
            // marked ringing in an ended call reads as "ended".
            val state = if (status in setOf("ended", "missed", "cancelled", "declined")) {
                "ended"
            } else {
                participant.optString("state")
            }
            return NativeIncomingInvitation(
                state,
                participant.optLong("invitation_generation", 1L),
                CallAvatarLoader.callerAvatarUrl(root, currentUserId)
            )
        }
        // No participant matched the current user, so the same empty result as a missing root is
        // returned.
        return NativeIncomingInvitation("", 1L)
    }

    suspend fun getCall(callId: String): NativeCallSnapshot {
        val response = requestAuthorized("GET", "/v1/calls/${callId.trim()}")
        return parseCallResponse(response.body)
    }

    /**
     * The stored invitation generation for this call is sent with the answer alongside the video
     * flag.
     */
    suspend fun answerCall(callId: String, videoEnabled: Boolean): NativeCallSnapshot {
        val payload = JSONObject()
            .put("video_enabled", videoEnabled)
            .put(
                "invitation_generation",
                IncomingInvitationStore.generation(appContext, callId)
            )
            .toString()
        val response = requestAuthorized("POST", "/v1/calls/${callId.trim()}/answer", payload)
        return parseCallResponse(response.body)
    }

    suspend fun leaveCall(callId: String): NativeCallSnapshot {
        val response = requestAuthorized("POST", "/v1/calls/${callId.trim()}/leave")
        return parseCallResponse(response.body)
    }

    suspend fun updateParticipant(
        callId: String,
        microphoneMuted: Boolean? = null,
        cameraMuted: Boolean? = null,
        videoEnabled: Boolean? = null
    ): NativeCallSnapshot {
        // Only non-null arguments are written, so a call with all three null sends an empty JSON
        // object.
        val payload = JSONObject().apply {
            if (microphoneMuted != null) {
                put("microphone_muted", microphoneMuted)
            }
            if (cameraMuted != null) {
                put("camera_muted", cameraMuted)
            }
            if (videoEnabled != null) {
                put("video_enabled", videoEnabled)
            }
        }
        val response = requestAuthorized(
            "PUT",
            "/v1/calls/${callId.trim()}/participant",
            payload.toString()
        )
        return parseCallResponse(response.body)
    }

    suspend fun getCallConfig(): NativeCallConfig =
        readCallConfig(null)

    /**
     * A non-null owner makes the request fail with NativeCallScopeChangedException if the scope
     * changes before or after it. A missing config object gives an empty URL and passes null to
     * NativeCallReliabilityConfig.parse.
     */
    internal suspend fun readCallConfig(owner: NativeCallRequestScope?): NativeCallConfig {
        val response = requestAuthorized("GET", "/v1/calls/config", owner = owner)
        val root = JSONObject(response.body)
        val config = root.optJSONObject("config") ?: JSONObject()
        val livekitURL = config
            .optString("livekit_url")
            .trim()

        return NativeCallConfig(
            livekitUrl = livekitURL,
            reliability = NativeCallReliabilityConfig.parse(
                config.optJSONObject("reliability")
            )
        )
    }

    /**
     * Returns null when either the session or the device identity is missing. requireOwner
     * compares this value against a caller's saved scope.
     */
    internal fun requestScope(): NativeCallRequestScope? {
        val session = NativeCallRuntimeStore.readSession(appContext) ?: return null
        val identity = NativeCallRuntimeStore.readDeviceIdentity(appContext) ?: return null
        return NativeCallRequestScope(
            userId = session.userId,
            deviceId = identity.deviceId,
            origin = NativeCallRuntimeStore.getApiBaseUrl(appContext)
        )
    }

    /**
     * The response is discarded; HTTP and scope failures still propagate to the caller.
     */
    internal suspend fun postCallDiagnostics(
        owner: NativeCallRequestScope?,
        body: JSONObject
    ) {
        requestAuthorized(
            method = "POST",
            path = "/v1/call-diagnostics",
            body = body.toString(),
            owner = owner
        )
    }

    private suspend fun requestAuthorized(
        method: String,
        path: String,
        body: String? = null,
        owner: NativeCallRequestScope? = null
    ): NativeHttpResponse = withContext(Dispatchers.IO) {
        val session = NativeCallRuntimeStore.readSession(appContext)
            ?: throw IllegalStateException("Native auth session is unavailable")
        val baseUrl = NativeCallRuntimeStore.getApiBaseUrl(appContext)
        // The scope is checked before the first request and again before each retry.
        requireOwner(owner)
        val initial = requestRaw(
            method = method,
            path = path,
            accessToken = session.accessToken,
            body = body,
            baseUrl = baseUrl
        )
        requireOwner(owner)
        // The account check runs after the first response even when it succeeded, so a logout or
        // server switch during the request throws instead of returning data for the old account.
        if (NativeCallRuntimeStore.getApiBaseUrl(appContext) != baseUrl ||
            NativeCallRuntimeStore.readSession(appContext)?.userId != session.userId
        ) {
            throw IllegalStateException("Call account changed")
        }
        if (initial.code != HttpURLConnection.HTTP_UNAUTHORIZED) {
            return@withContext ensureSuccess(initial)
        }
        // On 401 the session is refreshed (through the background host when enabled) and the request retried once.
        if (BackgroundCallHost.enabled(appContext)) {
            if (!BackgroundCallHost.refreshSession(appContext)) {
                throw IllegalStateException("Session refresh unavailable")
            }
            // The host refresh writes the session elsewhere, so it is re-read here and must still
            // belong to the same user and base URL.
            val fresh = NativeCallRuntimeStore.readSession(appContext)
                ?: throw IllegalStateException("Native auth session is unavailable")
            if (fresh.userId != session.userId ||
                NativeCallRuntimeStore.getApiBaseUrl(appContext) != baseUrl) {
                throw IllegalStateException("Call account changed")
            }
            requireOwner(owner)
            return@withContext ensureSuccess(
                requestRaw(method, path, fresh.accessToken, body, baseUrl)
            )
        }
        // Without the background host the token is refreshed directly. The new pair is stored only
        // through updateTokensIfCurrent, and a false result aborts before the retry.
        val refreshed = refreshAccessToken(session.refreshToken, baseUrl)
        if (!NativeCallRuntimeStore.updateTokensIfCurrent(
                appContext,
                session,
                baseUrl,
                refreshed.first,
                refreshed.second
            )
        ) {
            throw IllegalStateException("Call account changed")
        }
        requireOwner(owner)
        // The retry is not repeated, so a second 401 ends as NativeCallHttpException(401).
        ensureSuccess(
            requestRaw(
                method = method,
                path = path,
                accessToken = refreshed.first,
                body = body,
                baseUrl = baseUrl
            )
        )
    }

    private fun requireOwner(owner: NativeCallRequestScope?) {
        if (owner != null && requestScope() != owner) {
            throw NativeCallScopeChangedException()
        }
    }

    private fun requestRaw(
        method: String,
        path: String,
        accessToken: String,
        body: String?,
        baseUrl: String
    ): NativeHttpResponse {
        val connection = URL("$baseUrl$path").openConnection() as HttpURLConnection
        connection.apply {
            // Redirects are not followed, so a 3xx comes back as is and ensureSuccess rejects it.
            instanceFollowRedirects = false
            requestMethod = method
            connectTimeout = invitationTimeoutMs ?: 12000
            readTimeout = invitationTimeoutMs ?: 18000
            // The header is always sent; for the refresh call the empty token gives "Bearer ".
            setRequestProperty("Authorization", "Bearer ${accessToken.trim()}")
            setRequestProperty("Accept", "application/json")
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        return try {
            if (body != null) {
                OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(body)
                }
            }
            val responseBody = runCatching {
                // Codes of 400 and above carry their body on errorStream, which may be null,
                // giving an empty body.
                val stream = if (connection.responseCode >= 400) {
                    connection.errorStream
                } else {
                    connection.inputStream
                }
                stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            }.getOrDefault("")
            NativeHttpResponse(connection.responseCode, responseBody)
        } finally {
            // The connection is released whether the request succeeded or threw.
            connection.disconnect()
        }
    }

    private fun ensureSuccess(response: NativeHttpResponse): NativeHttpResponse {
        // Only 2xx passes. Only the status code is logged, never the body or headers.
        if (response.code !in 200..299) {
            Log.w(TAG, "request failed code=${response.code}")
            throw NativeCallHttpException(response.code)
        }
        return response
    }

    /**
     * Returns the new access token first and the refresh token second. Missing fields become empty
     * strings because optString defaults to "".
     */
    private fun refreshAccessToken(refreshToken: String, baseUrl: String): Pair<String, String> {
        val response = ensureSuccess(
            requestRaw(
                method = "POST",
                path = "/v1/auth/refresh",
                accessToken = "",
                body = JSONObject()
                    .put("refresh_token", refreshToken.trim())
                    .toString(),
                baseUrl = baseUrl
            )
        )
        val json = JSONObject(response.body)
        val nextAccess = json.optString("access_token").trim()
        val nextRefresh = json.optString("refresh_token").trim()
        return nextAccess to nextRefresh
    }

    private fun parseCallResponse(body: String): NativeCallSnapshot {
        val root = JSONObject(body)
        val call = root.optJSONObject("call") ?: JSONObject()
        val endpoints = call.optJSONArray("endpoints") ?: JSONArray()
        val currentIdentity = NativeCallRuntimeStore.readDeviceIdentity(appContext)
        val endpointSummaries = mutableListOf<NativeCallEndpointSummary>()
        // Non-object array entries are skipped, so summaries keep server order minus those gaps.
        for (i in 0 until endpoints.length()) {
            val endpoint = endpoints.optJSONObject(i) ?: continue
            val displayName = endpoint.optString("display_name").trim()
            val phoneHint = endpoint.optString("phone_hint").trim()
            endpointSummaries += NativeCallEndpointSummary(
                livekitIdentity = endpoint.optString("livekit_identity").trim(),
                title = displayName.ifEmpty {
                    phoneHint.ifEmpty {
                        endpoint.optString("user_id").trim().take(6)
                    }
                },
                deviceId = endpoint.optString("device_id").trim(),
                platform = endpoint.optString("platform").trim(),
                state = endpoint.optString("state").trim(),
                isCurrentDevice = currentIdentity?.deviceId == endpoint.optString("device_id").trim(),
                microphoneMuted = endpoint.optBoolean("microphone_muted", false),
                videoEnabled = endpoint.optBoolean("video_enabled", false),
                cameraMuted = endpoint.optBoolean("camera_muted", false)
            )
        }
        // participantCount counts only endpoints in state "joined", not every endpoint listed;
        // three endpoints with one joined give 1.
        val joinedCount = endpointSummaries.count { it.state == "joined" }
        // Missing fields default to kind "audio", status "ringing" and current device state
        // "left"; the other strings default to empty.
        return NativeCallSnapshot(
            id = call.optString("id").trim(),
            kind = call.optString("kind").trim().ifEmpty { "audio" },
            status = call.optString("status").trim().ifEmpty { "ringing" },
            roomName = call.optString("room_name").trim(),
            joinToken = call.optString("join_token").trim(),
            currentDeviceState = call.optString("current_device_state").trim().ifEmpty { "left" },
            participantCount = joinedCount,
            endpoints = endpointSummaries
        )
    }
}
