/*
 * Checks relay conference JSON against the stored delivery record or scope and builds the call
 * entry used for relay calls. invitation starts from a delivery record, response from an existing
 * scope; both build the entry through normalized, so status, participant state and expiry map the
 * same way. acknowledge only validates a result. Any mismatch throws, from require or a missing
 * JSON field, instead of yielding a partial entry.
 */
package ru.talrilin.messenger.relay

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object RelayConferencePolicy {
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    /**
     * Status "ongoing" becomes "active" and every other status "ended"; the owner's state stays
     * "ringing" or "joined", while dismissed, expired, unanswered and cancelled become "left".
     */
    private fun normalized(
        record: JSONObject,
        conference: String,
        session: String,
        status: String,
        state: String,
        generation: Any,
        deadline: Any?,
    ): JSONObject {
        require(uuid.matches(conference) && uuid.matches(session))
        require(state in listOf("ringing", "joined", "dismissed", "expired", "unanswered", "cancelled"))
        val entry = JSONObject()
            .put("id", conference)
            .put("kind", "conference")
            .put("conferenceSessionId", session)
            .put("status", if (status == "ongoing") "active" else "ended")
            .put(
                "participants",
                JSONArray().put(
                    JSONObject()
                        .put("user_id", record.getJSONObject("owner").getString("userId"))
                        .put("state", if (state == "ringing" || state == "joined") state else "left")
                        .put("invitation_generation", generation),
                ),
            )
        RelayCallPolicy.participant(record, entry)
        // Only ringing needs a deadline, as an ISO-8601 instant string; "1970-01-01T00:00:01Z"
        // gives invitationExpires 1000.
        if (state == "ringing") {
            require(deadline is String)
            entry.put("invitationExpires", Instant.parse(deadline).toEpochMilli())
        }
        return entry
    }

    fun invitation(record: JSONObject, response: JSONObject): JSONObject {
        require(record.getJSONObject("payload").getString("relay_call_kind") == "conference")
        val session = response.getJSONObject("session").getJSONObject("session")
        require(session.getString("id") == record.getJSONObject("payload").getString("relay_call_id"))
        // Unlike response, "ending" is refused here.
        require(session.getString("status") in listOf("ongoing", "finished"))
        return normalized(
            record,
            session.getString("conference_id"),
            session.getString("id"),
            session.getString("status"),
            session.getString("current_user_invitation_state"),
            session.get("current_user_invitation_generation"),
            session.opt("current_user_invitation_deadline"),
        )
    }

    fun response(scope: JSONObject, response: JSONObject): JSONObject {
        val conference = response.getJSONObject("conference")
        require(conference.getString("id") == scope.getString("callId") && conference.getString("active_session_id") == scope.getString("sessionId"))
        require(conference.getString("status") in listOf("ongoing", "ending", "finished"))
        val record = scope.getJSONObject("record")
        val entry = normalized(
            record,
            conference.getString("id"),
            conference.getString("active_session_id"),
            conference.getString("status"),
            conference.getString("current_user_invitation_state"),
            conference.get("current_user_invitation_generation"),
            conference.opt("current_user_invitation_deadline"),
        )
        // The rebuilt entry must match the stored invitation before endpoint data is added.
        require(RelayCallPolicy.sameInvitation(scope, entry))
        val owner = record.getJSONObject("owner")
        // Without an endpoints array there is no self entry; otherwise at most one endpoint may be
        // flagged as this device, and it must be the owner's user and device.
        val endpoints = if (conference.has("endpoints")) conference.getJSONArray("endpoints") else JSONArray()
        val self = (0 until endpoints.length()).map { endpoints.getJSONObject(it) }.filter { it.optBoolean("is_current_device", false) }
        require(self.size <= 1)
        self.singleOrNull()?.let {
            require(it.getString("user_id") == owner.getString("userId") && it.getString("device_id") == owner.getString("deviceId"))
            entry.put("current_device_state", it.getString("state"))
        }
        // A null or non-string token is left out.
        if (conference.opt("join_token") is String) entry.put("join_token", conference.getString("join_token"))
        return JSONObject().put("call", entry).put("conference", conference)
    }

    /**
     * Throws unless generation is numeric and equal as a double (3 matches 3.0) and session and
     * state match; returns nothing.
     */
    fun acknowledge(scope: JSONObject, result: JSONObject, state: String) {
        val generation = result.get("invitation_generation")
        require(generation is Number && generation.toDouble() == scope.getLong("generation").toDouble())
        require(result.getString("session_id") == scope.getString("sessionId") && result.getString("state") == state)
    }
}
