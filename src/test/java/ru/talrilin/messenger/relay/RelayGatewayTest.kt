/*
 * Tests RelayGatewayClient against a MockWebServer acting as the gateway. FakeAuthority holds one
 * RelayGatewaySession and replaces it only if the caller still holds the session it read. The
 * Gateway helpers build tokens, owner records and JSON replies, and capture the
 * RelayGatewayFailure a call throws. The tests cover one refresh-and-retry on 401, how statuses
 * and malformed bodies map to retryable or permanent failures and stale authority, and which path,
 * method and body combinations are sent at all; refused ones throw IllegalArgumentException with
 * no request made.
 */
package ru.talrilin.messenger.relay

import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/** Test-only: a session store that replaces only an unchanged session, as RelayMessageAuthority does. */
internal class FakeAuthority(var current: RelayGatewaySession?) : RelayGatewayAuthority {
  /**
   * Returns the same session for any record.
   */
  override fun session(record: JSONObject) = current
  /**
   * Compare-and-set: swaps only when current == expected, and returns whether it did.
   */
  override fun replace(record: JSONObject, expected: RelayGatewaySession, replacement: RelayGatewaySession) =
    (current == expected).also { if (it) current = replacement }
}

internal object Gateway {
  const val USER = "0e9f2c1a-1111-4222-8333-000000000001"
  const val SESSION = "0e9f2c1a-1111-4222-8333-000000000002"

  /**
   * Unsigned token shaped h.<payload>.s, whose base64url JSON payload carries sub, session_id,
   * device_id and tag. tag tells tokens apart, and user lets a test forge another owner's token.
   */
  fun token(tag: String, user: String = USER) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(
    JSONObject().put("sub", user).put("session_id", SESSION).put("device_id", "device-1").put("tag", tag)
      .toString().toByteArray()) + ".s"

  /**
   * Owner fields match the token claims; origin is the server URL without its trailing slash.
   */
  fun record(server: MockWebServer, payload: JSONObject = JSONObject()) = JSONObject().put("payload", payload).put("epoch", 0)
    .put("owner", JSONObject().put("origin", server.url("/").toString().trimEnd('/')).put("instanceId", "i")
      .put("userId", USER).put("sessionId", SESSION).put("deviceId", "device-1"))

  fun json(body: Any, code: Int = 200) = MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

  /**
   * Returns the RelayGatewayFailure the block throws; if the block completes, it throws
   * AssertionError instead.
   */
  fun failure(block: suspend () -> Unit): RelayGatewayFailure = try {
    runBlocking { block() }
    throw AssertionError("no gateway failure")
  } catch (failure: RelayGatewayFailure) {
    failure
  }
}

/** Gateway request policy: tokens, refresh, the allow-list and how replies map to failures. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayGatewayTest {
  /**
   * Started while the class is constructed, and shut down in tearDown.
   */
  private val server = MockWebServer().apply { start() }
  /**
   * Starts from access token 1 and refresh token refresh-1.
   */
  private val authority = FakeAuthority(RelayGatewaySession(Gateway.token("1"), "refresh-1"))
  private val client = RelayGatewayClient(authority, RelayGatewayHTTP())
  private val record = Gateway.record(server)

  @After
  fun tearDown() = server.shutdown()

  @Test
  fun refreshesOnceOnUnauthorizedAndRetriesWithTheNewToken() = runBlocking {
    // Queued replies, in order: the 401, the refresh response, then the retried request's answer.
    server.enqueue(MockResponse().setResponseCode(401))
    server.enqueue(Gateway.json(JSONObject().put("access_token", Gateway.token("2")).put("refresh_token", "refresh-2")))
    server.enqueue(Gateway.json("{\"badge_count\":3}"))
    assertEquals(3, client.notificationState(record))
    assertEquals("Bearer ${Gateway.token("1")}", server.takeRequest().getHeader("Authorization"))
    server.takeRequest().let {
      assertEquals("/v1/auth/refresh", it.path)
      // The refresh request carries no bearer token, only refresh-1 in its JSON body.
      assertNull(it.getHeader("Authorization"))
      assertEquals("refresh-1", JSONObject(it.body.readUtf8()).getString("refresh_token"))
    }
    server.takeRequest().let {
      assertEquals("Bearer ${Gateway.token("2")}", it.getHeader("Authorization"))
      assertEquals("no-store", it.getHeader("Cache-Control"))
    }
    // The refreshed pair is stored through replace.
    assertEquals(RelayGatewaySession(Gateway.token("2"), "refresh-2"), authority.current)
    // A second 401 after a refresh is final.
    server.enqueue(MockResponse().setResponseCode(401))
    server.enqueue(Gateway.json(JSONObject().put("access_token", Gateway.token("3")).put("refresh_token", "refresh-3")))
    // The retry after a successful refresh also gets 401, which ends in a permanent failure with
    // status 401.
    server.enqueue(MockResponse().setResponseCode(401))
    Gateway.failure { client.request(record, "/v1/notifications/state") }.let { assertEquals(listOf(false, 401), listOf(it.retryable, it.status)) }
    // A refreshed token for another user is refused and not stored.
    server.enqueue(MockResponse().setResponseCode(401))
    server.enqueue(Gateway.json(JSONObject().put("access_token", Gateway.token("4", "other")).put("refresh_token", "r")))
    assertFalse(Gateway.failure { client.request(record, "/v1/notifications/state") }.retryable)
    // The other-owner token was not stored; refresh-3 from the last good refresh remains.
    assertEquals("refresh-3", authority.current!!.refresh)
  }

  @Test
  fun mapsRepliesToRetryableOrPermanentFailures() {
    // Queues one reply and returns the failure's retryable flag and status.
    fun outcome(response: MockResponse): Pair<Boolean, Int?> {
      server.enqueue(response)
      return Gateway.failure { client.notificationState(record) }.let { it.retryable to it.status }
    }
    assertEquals(true to 503, outcome(MockResponse().setResponseCode(503)))
    assertEquals(true to 429, outcome(MockResponse().setResponseCode(429)))
    assertEquals(false to 404, outcome(MockResponse().setResponseCode(404)))
    // A redirect is not followed and counts as a permanent failure.
    assertEquals(false to 302, outcome(MockResponse().setResponseCode(302).setHeader("Location", server.url("/v1/notifications/state"))))
    // A JSON-looking body under a text/plain content type has no status and is not retryable.
    assertEquals(false to null, outcome(MockResponse().setHeader("Content-Type", "text/plain").setBody("{\"badge_count\":1}")))
    // A body over 32 KiB, a non-object, a negative count and a fractional count are all permanent
    // failures with no status.
    assertEquals(false to null, outcome(Gateway.json("{\"badge_count\":\"" + "1".repeat(32_768) + "\"}")))
    assertEquals(false to null, outcome(Gateway.json("[1]")))
    assertEquals(false to null, outcome(Gateway.json("{\"badge_count\":-1}")))
    assertEquals(false to null, outcome(Gateway.json("{\"badge_count\":1.5}")))
    // Nine replies and nine requests, so no reply above was retried or redirected.
    assertEquals(9, server.requestCount)
    // No session for the record is a stale authority; a token of another owner is never sent.
    authority.current = null
    // With no session the failure is stale authority, and no request is sent.
    assertTrue(Gateway.failure { client.notificationState(record) }.staleAuthority)
    authority.current = RelayGatewaySession(Gateway.token("1", "other"), "r")
    // A session token for another owner fails without being sent, and is not marked stale
    // authority.
    assertFalse(Gateway.failure { client.notificationState(record) }.staleAuthority)
    assertEquals(9, server.requestCount)
    // A server that cannot be reached is worth another try.
    server.shutdown()
    authority.current = RelayGatewaySession(Gateway.token("1"), "r")
    // Once the server is down, the connection failure is retryable.
    assertTrue(Gateway.failure { client.notificationState(record) }.retryable)
  }

  @Test
  fun sendsOnlyAllowListedRequests() {
    val call = "/v1/calls/0e9f2c1a-1111-4222-8333-444455556666"
    val session = "/v1/conference-sessions/0e9f2c1a-1111-4222-8333-444455556666"
    listOf(
      Triple(call, "GET", null), Triple("$call/answer", "POST", "{}"), Triple("$session/participant", "PUT", "{}"),
      Triple("/v1/calls/config", "GET", null),
    ).forEach { (path, method, body) ->
      server.enqueue(Gateway.json("{}"))
      runBlocking { client.request(record, path, method, body) }
      // Exactly the given method and path reach the server.
      assertEquals(method + path, server.takeRequest().let { it.method + it.path })
    }
    // Refused: an uppercase path, wrong methods, an answer without a body, a GET with a body, an
    // unlisted path, and a body of 16,384 two-byte characters.
    listOf(
      Triple(call.uppercase(), "GET", null), Triple("$call/answer", "GET", null), Triple("$call/answer", "POST", null),
      Triple(call, "GET", "{}"), Triple("$call/leave", "POST", "{}"), Triple("/v1/users/me", "GET", null),
      Triple("$call/answer", "POST", "\"" + "я".repeat(16_384) + "\""),
    ).forEach { (path, method, body) ->
      try {
        runBlocking { client.request(record, path, method, body) }
        fail("$method $path was sent")
      } catch (expected: IllegalArgumentException) {
      }
    }
    // Only the four allowed requests were ever sent.
    assertEquals(4, server.requestCount)
  }
}
