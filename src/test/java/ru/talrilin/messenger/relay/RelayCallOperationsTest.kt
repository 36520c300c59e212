/*
 * Runs RelayCallClient and RelayConferenceClient against a MockWebServer. Every callback the
 * clients take is a lambda that appends to log and reads or clears the stored scope.
 * RelayCallPolicy.newScope builds that scope from a gateway record plus a call or conference
 * invitation. The clients read the scope per request, put its invitation generation into answer
 * and leave bodies, check replies against it, and drop it through the remove callback. The tests
 * then check the exact requests sent, which callbacks ran and in what order, and the failure's
 * retryable, staleAuthority and status values.
 */
package ru.talrilin.messenger.relay

import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Relay call and conference operations on a stored scope, through the gateway client. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayCallOperationsTest {
  /**
   * Started when the test instance is built, so each test gets its own server; tearDown shuts it
   * down.
   */
  private val server = MockWebServer().apply { start() }
  private val gateway = RelayGatewayClient(FakeAuthority(RelayGatewaySession(Gateway.token("1"), "r")), RelayGatewayHTTP())
  /**
   * Callbacks append here in call order; tests compare either exact sequences or membership.
   */
  private val log = mutableListOf<String>()
  /**
   * This is what the read callback returns, and the remove callback sets it to null.
   */
  private var stored: JSONObject? = null
  /**
   * Returned by the begin callback; when it is false, answering fails before any request is sent.
   */
  private var canAnswer = true

  @After
  fun tearDown() = server.shutdown()

  /**
   * The record expires 60 s from now, keeping the scope live for the whole test.
   */
  private fun record(kind: String, id: String) = Gateway.record(server, JSONObject().put("relay_call_id", id)
    .put("relay_call_kind", kind).put("relay_expires_at", Instant.now().plusSeconds(60).toString()))

  /**
   * A call with one participant, Gateway.USER, whose status is "active" only when the state is
   * joined; the generation defaults to 2 to match stored scopes.
   */
  private fun call(state: String, generation: Int = 2) = JSONObject().put("id", CALL).put("kind", "audio")
    .put("status", if (state == "joined") "active" else "ringing").put("participants", JSONArray().put(JSONObject()
      .put("user_id", Gateway.USER).put("invitation_generation", generation).put("state", state)))

  private fun conference(state: String) = JSONObject().put("conference", JSONObject().put("id", CONFERENCE)
    .put("active_session_id", SESSION).put("status", "ongoing").put("current_user_invitation_state", state)
    .put("current_user_invitation_generation", 2).put("current_user_invitation_deadline", Instant.now().plusSeconds(50).toString())
    .put("endpoints", JSONArray().put(JSONObject().put("is_current_device", true).put("user_id", Gateway.USER)
      .put("device_id", "device-1").put("state", state)))
    .put("join_token", "token"))

  /**
   * The callbacks are, in order: read scope, gateway, begin answering, mark joined, remove scope.
   */
  private fun calls() = RelayCallClient(
    { log += "read:$it"; stored }, { log += "gateway:$it"; gateway },
    { log += "begin"; canAnswer }, { log += "joined"; true }, { log += "remove"; stored = null },
  )

  private fun conferences() = RelayConferenceClient(
    { log += "read:$it"; stored }, { log += "gateway:$it"; gateway }, { log += "begin"; canAnswer },
    { log += "input:$it"; true }, { log += "joined"; true }, { log += "remove"; stored = null },
  )

  /**
   * Takes recorded requests in arrival order; an empty body leaves a trailing space, which the GET
   * expectations include.
   */
  private fun sent() = server.takeRequest().let { it.method + " " + it.path + " " + it.body.readUtf8() }

  @Test
  fun callOperationsUseTheStoredInvitation() = runBlocking {
    val record = record("audio", CALL)
    stored = RelayCallPolicy.newScope(record, call("ringing"))
    server.enqueue(Gateway.json(JSONObject().put("call", call("ringing"))))
    assertEquals("ringing", calls().request("get", JSONObject()).getJSONObject("call").getString("status"))
    assertEquals("GET /v1/calls/$CALL ", sent())
    server.enqueue(Gateway.json(JSONObject().put("call", call("joined").put("current_device_state", "joined").put("join_token", "token"))))
    assertEquals("token", calls().request("answer", JSONObject().put("video_enabled", false)).getJSONObject("call").getString("join_token"))
    // The stored invitation's generation 2 is appended after the caller's own fields.
    assertEquals("POST /v1/calls/$CALL/answer {\"video_enabled\":false,\"invitation_generation\":2}", sent())
    assertTrue(log.containsAll(listOf("begin", "joined")))
    server.enqueue(Gateway.json("{\"config\":{\"livekit_url\":\"wss://media\"}}"))
    assertEquals("wss://media", calls().request("config", JSONObject()).getJSONObject("config").getString("livekit_url"))
    assertEquals("GET /v1/calls/config ", sent())
    server.enqueue(Gateway.json("{}"))
    calls().request("participant", JSONObject().put("microphone_muted", true))
    assertEquals("PUT /v1/calls/$CALL/device/participant {\"microphone_muted\":true}", sent())
    // Leaving reads the scope for cleanup and drops it once the gateway accepted.
    log.clear()
    server.enqueue(Gateway.json("{}"))
    calls().request("leave", JSONObject())
    assertEquals("POST /v1/calls/$CALL/device/leave {\"invitation_generation\":2}", sent())
    // Both the read and gateway callbacks received true here, and remove ran only after the
    // gateway accepted.
    assertEquals(listOf("read:true", "gateway:true", "remove"), log)
    // With the scope gone the login no longer holds the call.
    assertTrue(Gateway.failure { calls().request("decline", JSONObject()) }.staleAuthority)
    // Five requests went out: get, answer, config, participant and leave; the decline sent none.
    assertEquals(5, server.requestCount)
  }

  @Test
  fun callOperationsRefuseRepliesForAnotherInvitation() = runBlocking {
    stored = RelayCallPolicy.newScope(record("audio", CALL), call("ringing"))
    // The reply carries generation 3 while the scope holds 2.
    server.enqueue(Gateway.json(JSONObject().put("call", call("joined", 3).put("current_device_state", "joined").put("join_token", "t"))))
    assertFalse(Gateway.failure { calls().request("answer", JSONObject()) }.retryable)
    // A rejected reply neither marks the call joined nor drops the scope.
    assertFalse("joined" in log || "remove" in log)
    // A gateway refusal leaves the scope; an answer that can no longer start sends nothing.
    server.enqueue(MockResponse().setResponseCode(409))
    assertEquals(409, Gateway.failure { calls().request("decline", JSONObject()) }.status)
    canAnswer = false
    // With begin returning false, the answer is refused as stale authority without reaching the
    // server.
    assertTrue(Gateway.failure { calls().request("answer", JSONObject()) }.staleAuthority)
    // Only two requests went out: the mismatched answer and the 409 decline.
    assertEquals(2, server.requestCount)
    assertTrue(stored != null)
  }

  @Test
  fun conferenceJoinAsksForPasswordOrApprovalThenJoins() = runBlocking {
    val record = record("conference", SESSION)
    val invitation = JSONObject().put("session", JSONObject().put("session", JSONObject().put("id", SESSION)
      .put("conference_id", CONFERENCE).put("status", "ongoing").put("current_user_invitation_state", "ringing")
      .put("current_user_invitation_generation", 2).put("current_user_invitation_deadline", Instant.now().plusSeconds(50).toString())))
    stored = RelayCallPolicy.newScope(record, RelayConferencePolicy.invitation(record, invitation))
    // 403 maps to the password reason and 202 to the approval reason; each raises
    // RelayConferenceInputRequired after the input callback ran.
    for ((status, reason) in listOf(403 to "password", 202 to "approval")) {
      server.enqueue(MockResponse().setResponseCode(status))
      try {
        conferences().request("join", JSONObject())
        throw AssertionError("joined without input")
      } catch (required: RelayConferenceInputRequired) {
        assertEquals(reason, required.reason)
      }
      assertTrue("input:$reason" in log)
    }
    server.enqueue(Gateway.json(conference("joined")))
    // The same join succeeds once a password is supplied.
    val joined = conferences().request("join", JSONObject().put("password", "p"))
    assertEquals(listOf("token", CONFERENCE), listOf(joined.getJSONObject("call").getString("join_token"), joined.getJSONObject("conference").getString("id")))
    assertTrue("joined" in log)
    server.enqueue(Gateway.json(conference("ringing")))
    // The conference reply is reshaped into a call with a participants array.
    assertEquals("ringing", conferences().request("get", JSONObject()).getJSONObject("call").getJSONArray("participants").getJSONObject(0).getString("state"))
    // Dismissing must be acknowledged for this invitation before the scope goes.
    server.enqueue(Gateway.json(JSONObject().put("invitation_generation", 1).put("session_id", SESSION).put("state", "dismissed")))
    // An acknowledgement for generation 1 does not match the stored generation 2, so it fails
    // without retry.
    assertFalse(Gateway.failure { conferences().request("dismiss", JSONObject()) }.retryable)
    assertFalse("remove" in log)
    server.enqueue(Gateway.json(JSONObject().put("invitation_generation", 2).put("session_id", SESSION).put("state", "dismissed")))
    conferences().request("dismiss", JSONObject())
    assertTrue("remove" in log)
    // Drains every recorded request; distinct collapses the repeated joins and dismisses into one
    // path each.
    val paths = (0 until server.requestCount).map { server.takeRequest().let { r -> r.method + " " + r.path } }
    assertEquals(listOf("POST /v1/conferences/$CONFERENCE/join", "GET /v1/conferences/$CONFERENCE", "POST /v1/conference-sessions/$SESSION/dismiss"), paths.distinct())
  }

  private companion object {
    const val CALL = "1e9f2c1a-1111-4222-8333-444455556666"
    const val CONFERENCE = "2e9f2c1a-1111-4222-8333-444455556666"
    const val SESSION = "3e9f2c1a-1111-4222-8333-444455556666"
  }
}
