/*
 * Exercises the PushProviderModule bridge through Host.call. Its replies are strings beginning
 * "resolve: " with a value, or "reject: " with a code and a message. The tests cover capability
 * reporting and token request rejection on a device without either push service. They also cover
 * the pending-token and selected-endpoint lifecycle fed by the HMS service, and the dedupe
 * overflow counter, seeded directly into shared preferences.
 */
package ru.talrilin.messenger.push

import android.content.Context
import com.huawei.hms.push.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PushProviderModuleTest {
  private lateinit var host: Host

  @Before
  fun start() {
    host = Host().start()
  }

  /**
   * Arguments travel to the module as one JSON array, in call order.
   */
  private fun call(method: String, vararg args: Any) = host.call("PushProviderModule.$method", JSONArray(args.toList()))

  /**
   * Usable only for methods that resolve with a JSON object; the prefix is stripped before
   * parsing.
   */
  private fun resolved(method: String, vararg args: Any): JSONObject =
      JSONObject(call(method, *args).removePrefix("resolve: "))

  @Test
  fun thisDeviceHasNeitherPlayServicesNorHmsSoTokenRequestsFail() {
    assertEquals(false, resolved("getCapabilities").getBoolean("fcm"))
    // The arguments are the provider, a flag and a request id; only "hms" gets past the provider
    // check here.
    assertEquals("reject: unsupported_provider Unsupported push provider", call("getToken", "apns", false, "r0"))
    // A blank request id is refused with the same code as an id that is still in use.
    assertEquals("reject: duplicate_request Push token request ID is empty or already active", call("getToken", "hms", false, " "))
    // No agconnect-services.json ships, so the HMS request fails; the finished request released its id and the queue.
    assertTrue(call("getToken", "hms", true, "r1").startsWith("reject: hms_token_failed"))
    assertTrue(call("getToken", "hms", false, "r1").startsWith("reject: hms_token_failed"))
  }

  @Test
  fun selectingAnEndpointTakesItsPendingTokenAndClearStateForgetsIt() {
    val hms = Robolectric.buildService(TalrilinHmsMessageService::class.java).create().get()
    hms.onNewToken("t1")
    assertEquals("t1", resolved("consumePendingTokens").getString("hms"))
    // Reading leaves it pending.
    assertEquals("t1", resolved("consumePendingTokens").getString("hms"))

    assertEquals("reject: unsupported_provider Unsupported push provider", call("setSelectedEndpoint", "apns", "t1"))
    // The token is trimmed, so " t1 " selects the pending t1.
    assertEquals("resolve: true", call("setSelectedEndpoint", "hms", " t1 "))
    assertEquals("{\"provider\":\"hms\",\"token\":\"t1\"}", resolved("getSelectedEndpoint").toString())
    // Selecting the endpoint took the pending hms token, leaving nothing to consume.
    assertEquals(0, resolved("consumePendingTokens").length())

    // Handling this message records e1 in the dedupe history, which clearState must then wipe.
    hms.onMessageReceived(RemoteMessage(mapOf("push_event_id" to "e1"), 0))
    assertEquals("resolve: true", call("clearState"))
    assertEquals("resolve: null", call("getSelectedEndpoint"))
    // The dedupe history went too, so the same event is processed again.
    assertEquals(true, PushEventDeduplicator.shouldProcess(host.app, "e1"))
  }

  @Test
  fun dedupeOverflowIsCountedOncePerEvictionAndAcknowledgedDownToZero() {
    val full = JSONArray()
    val expiresAt = System.currentTimeMillis() + 60_000
    // Fills the history with 4096 entries that are still unexpired, and starts the overflow
    // counter at 2.
    repeat(4096) { full.put(JSONObject().put("key", "k$it").put("expires_at", expiresAt)) }
    host.app.getSharedPreferences("talrilin_push_event_dedupe", Context.MODE_PRIVATE).edit()
        .putString("entries", full.toString()).putInt("overflow_count", 2).commit()

    host.push(JSONObject("""{"push_event_id":"new-event","message_id":"m1"}"""))
    // Storing new-event evicts one entry, which raises the counter from 2 to 3.
    assertEquals("resolve: 3", call("getDedupeOverflowCount"))
    // Acknowledging subtracts and returns the remainder: 3 - 2 = 1.
    assertEquals("resolve: 1", call("acknowledgeDedupeOverflowCount", 2))
    // 1 - 5 stops at 0 rather than going negative.
    assertEquals("resolve: 0", call("acknowledgeDedupeOverflowCount", 5))
  }
}
