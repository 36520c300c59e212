/*
 * Checks relay call JSON against a stored record and builds a "scope" object that tracks one
 * invitation. snapshot and participant reject calls whose id, kind, status or owner entry look
 * wrong. newScope copies a ringing invitation into a scope in phase "ringing". usable,
 * sameInvitation and requireJoined later test that scope against the clock or a newer call. Failed
 * checks throw through require or through JSONObject getters.
 */
package ru.talrilin.messenger.relay

import java.time.Instant
import org.json.JSONObject

object RelayCallPolicy {
  fun participant(record: JSONObject, call: JSONObject): JSONObject {
    val participants = call.getJSONArray("participants")
    val me = record.getJSONObject("owner").getString("userId")
    // opt makes a missing user_id a non-match, and the require below fails unless exactly one
    // entry matches the owner.
    val own = (0 until participants.length()).map(participants::getJSONObject)
      .filter { it.opt("user_id") == me }
    require(own.size == 1)
    val item = own.single()
    val generation = item.get("invitation_generation")
    // Generation must be a positive whole number below 2^53 (exactly representable as a double)
    require(
      generation is Number && generation.toLong() in 1 until 9007199254740992L &&
        generation.toDouble() == generation.toLong().toDouble()
    )
    require(item.get("state") in listOf("ringing", "joined", "declined", "left", "missed"))
    return item
  }

  fun snapshot(record: JSONObject, response: JSONObject): JSONObject {
    val call = response.getJSONObject("call")
    // The call must be the one named by relay_call_id in the record's payload.
    require(call.get("id") == record.getJSONObject("payload").getString("relay_call_id"))
    require(call.get("kind") in listOf("audio", "video"))
    require(
      call.get("status") in
        listOf("ringing", "active", "ended", "missed", "declined", "cancelled")
    )
    participant(record, call)
    return call
  }

  fun ringing(record: JSONObject, call: JSONObject): Boolean =
    call.getString("status") in listOf("ringing", "active") &&
      participant(record, call).getString("state") == "ringing"

  fun newScope(record: JSONObject, call: JSONObject): JSONObject {
    require(ringing(record, call))
    // Rebuilding the record from its string gives the scope its own copy. relay_expires_at is
    // parsed as an ISO-8601 instant into epoch milliseconds.
    val scope = JSONObject()
      .put("record", JSONObject(record.toString()))
      .put("callId", call.getString("id"))
      .put("kind", call.getString("kind"))
      .put("generation", participant(record, call).getLong("invitation_generation"))
      .put(
        "expires",
        Instant.parse(record.getJSONObject("payload").getString("relay_expires_at")).toEpochMilli(),
      )
      .put("phase", "ringing")
    if (call.getString("kind") == "conference") {
      scope.put("sessionId", call.getString("conferenceSessionId"))
      // The earlier deadline wins, so 1000 and 800 give 800.
      scope.put("expires", minOf(scope.getLong("expires"), call.getLong("invitationExpires")))
    }
    return scope
  }

  /**
   * Answering allows 45 s from answerStarted, so a start at 10_000 stays usable while now is below
   * 55_000. cleanup skips that limit, and unknown phases give false.
   */
  fun usable(scope: JSONObject, now: Long, cleanup: Boolean = false): Boolean =
    when (scope.getString("phase")) {
      "joined" -> true
      "waiting", "ringing" -> scope.getLong("expires") > now
      "answering" -> cleanup || scope.getLong("answerStarted") + 45_000 > now
      else -> false
    }

  /**
   * A call re-sent with a new invitation generation fails this check. A scope without sessionId
   * accepts any session.
   */
  fun sameInvitation(scope: JSONObject, call: JSONObject): Boolean {
    val record = scope.getJSONObject("record")
    return participant(record, call).getLong("invitation_generation") ==
      scope.getLong("generation") &&
      (!scope.has("sessionId") || scope.getString("sessionId") == call.optString("conferenceSessionId"))
  }

  fun requireJoined(scope: JSONObject, call: JSONObject) {
    val record = scope.getJSONObject("record")
    val item = participant(record, call)
    require(
      sameInvitation(scope, call) &&
        item.getString("state") == "joined" &&
        call.opt("current_device_state") == "joined" &&
        call.opt("join_token") is String &&
        call.getString("join_token").length in 1..16384 &&
        call.getString("status") in listOf("ringing", "active")
    )
  }
}
