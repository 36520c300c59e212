/*
 * Exercises the relay incoming-call path under Robolectric. It covers RelayCallWorker, run by hand
 * through a reflectively built WorkerParameters, and the JS-facing TalrilinRelayModule call
 * requests. It also covers the RelayCallJournal, RelayCallPolicy and RelayConferencePolicy
 * functions that store and check call scopes inside a delivery journal JSONObject. Each test
 * clears RelayVault's static preferences and then starts a fresh Host, so journal state from one
 * test never reaches the next. The record and call helpers build one well-formed push record and
 * call reply for USER and CALL, which the policy tests then break one field at a time.
 */
package ru.talrilin.messenger.relay

import android.content.Context
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host

/** The incoming relay call worker, the call guard, and the call scope journal and policies beneath them. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayCallWorkerTest {
  private lateinit var host: Host
  /**
   * A getter rather than a stored value, so it always returns the application of the Host started
   * in the current setUp.
   */
  private val context: Context get() = host.app

  @Before
  fun setUp() {
    // The field must be nulled before Host.start; otherwise RelayVault keeps the preferences of
    // the previous test's application and its journal.
    RelayVault::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(null, null)
    host = Host().start()
  }

  /**
   * Writes the ru.talrilin.BACKGROUND_CALLS boolean into the shadow package's application
   * meta-data; the tests flip it to see how the worker and RelayCallRuntime.allowed react.
   */
  private fun backgroundCalls(enabled: Boolean) {
    shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData
      .putBoolean("ru.talrilin.BACKGROUND_CALLS", enabled)
  }

  /**
   * Runs one RelayCallWorker.doWork for the given delivery key and returns its Result.
   */
  private fun work(key: String): ListenableWorker.Result {
    // The worker reads only its input and attempt count; WorkManager's own services stay unset.
    val parameters = WorkerParameters::class.java.constructors.single().newInstance(UUID.randomUUID(),
      Data.Builder().putString("key", key).build(), emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, 0,
      Executors.newSingleThreadExecutor(), Dispatchers.Default, null, null, null, null) as WorkerParameters
    // doWork runs inside runBlocking on a common-pool thread, and host.await polls for up to 10
    // seconds until the future is done, so get() below returns without waiting further.
    val result = CompletableFuture.supplyAsync { runBlocking { RelayCallWorker(context, parameters).doWork() } }
    host.await(10_000) { result.isDone }
    return result.get()
  }

  /**
   * Push record at epoch 0 owned by USER, with handle h, generation 1 and an expiry of NOW +
   * 60_000 ms; newScope copies that instant into the scope's expires.
   */
  private fun record(event: String, call: String = CALL, kind: String = "audio") = JSONObject().put("epoch", 0)
    .put("owner", JSONObject().put("userId", USER)).put("payload", JSONObject().put("relay_handle", "h")
      .put("relay_generation", "1").put("relay_event_id", event).put("relay_call_id", call).put("relay_call_kind", kind)
      .put("relay_expires_at", Instant.ofEpochMilli(NOW + 60_000).toString()))

  /**
   * Call reply with a single participant USER; the default invitation generation 2 is the value
   * the scope and reconcile checks below rely on.
   */
  private fun call(state: String = "ringing", generation: Any = 2, status: String = "ringing") = JSONObject().put("id", CALL)
    .put("kind", "audio").put("status", status).put("participants", JSONArray().put(JSONObject()
      .put("user_id", USER).put("invitation_generation", generation).put("state", state)))

  @Test
  fun workerEndsCallsItCannotHold() {
    val scope = "relay:" + UUID.randomUUID()
    backgroundCalls(false)
    // With background calls off, the worker still reports success for the scope key, and the scope
    // is not allowed afterwards.
    assertEquals(ListenableWorker.Result.success(), work(scope))
    assertFalse(RelayCallRuntime.allowed(context, scope))
    backgroundCalls(true)
    // A stored scope whose delivery no longer authorizes is neither allowed nor kept.
    RelayVault.deliveryJournal(context) { _, journal ->
      RelayCallJournal.scopes(journal).put(scope, RelayCallPolicy.newScope(record("e"), call()))
    }
    assertFalse(RelayCallRuntime.allowed(context, scope))
    // A plain id that does not start with relay: is allowed once background calls are on.
    assertTrue(RelayCallRuntime.allowed(context, "call-1"))
    assertEquals(ListenableWorker.Result.success(), work(scope))
    // A delivery key with neither scope nor pending delivery (for a signed-in user) is done.
    host.call("NativeCallSessionModule.syncSession", JSONArray().put(JSONObject()
      .put("accessToken", "a.b.c").put("refreshToken", "r").put("user", JSONObject().put("id", USER))))
    assertEquals(ListenableWorker.Result.success(), work("0".repeat(64)))
    // The scope table is empty afterwards, so the scope stored above did not survive either worker
    // run.
    assertEquals(0, RelayVault.deliveryJournal(context) { _, journal -> RelayCallJournal.scopes(journal).length() })
    // resume reconciles the store the same way.
    RelayVault.deliveryJournal(context) { _, journal ->
      RelayCallJournal.scopes(journal).put(scope, RelayCallPolicy.newScope(record("e"), call()))
    }
    RelayCallWorker.resume(context)
    // resume works asynchronously, so the test polls for up to 5 seconds until it has emptied the
    // scope table.
    host.await(5_000) { RelayVault.deliveryJournal(context) { _, journal -> RelayCallJournal.scopes(journal).length() } == 0 }
    assertEquals(0, RelayVault.deliveryJournal(context) { _, journal -> RelayCallJournal.scopes(journal).length() })
    // Runs whatever resume left queued on the main looper before the test ends.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun callRequestsFromJsNeedAHeldRelayCall() {
    val scope = "relay:" + UUID.randomUUID()
    fun call(method: String, vararg args: Any?) = host.call("TalrilinRelayModule.$method", JSONArray(args.toList()))
    // With background calls off and no held scope, callRequest rejects with relay_call_stale.
    assertEquals("reject: relay_call_stale Call unavailable for this login", call("callRequest", scope, "get", "{}"))
    backgroundCalls(true)
    assertEquals("reject: relay_call_stale Call unavailable for this login", call("callRequest", scope, "answer", "{}"))
    // An input of 1,025 characters gets the same rejection as a well-formed one.
    assertEquals("reject: relay_call_stale Call unavailable for this login", call("callRequest", scope, "get", "x".repeat(1_025)))
    // With nothing held, metadata resolves null and callCurrent resolves false, both for a relay
    // scope and for a plain id.
    assertEquals("resolve: null", call("callMetadata", scope))
    assertEquals("resolve: false", call("callCurrent", scope))
    assertEquals("resolve: false", call("callCurrent", "call-1"))
    assertEquals("resolve: null", call("pendingConferenceInput"))
  }

  @Test
  fun journalRegistersOneScopePerInvitationAndClaimsItsDelivery() {
    // A bare JSONObject; the inbox and journal functions add their own keys, such as pending and
    // the scope table, as they are used.
    val journal = JSONObject()
    // Treats every scope as live except one whose record carries event id stale, so the test can
    // mark exactly one scope for pruning.
    val live = { scope: JSONObject -> scope.getJSONObject("record").getJSONObject("payload").getString("relay_event_id") != "stale" }
    RelayDeliveryInbox.offer(journal, record("a"), NOW)
    val id = RelayCallJournal.register(journal, record("a"), call(), NOW, live)!!
    // The id is relay: followed by a lowercase hyphenated UUID.
    assertTrue(Regex("relay:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}").matches(id))
    // Registering the call claimed the delivery offered above, so the inbox has nothing pending.
    assertEquals(0, RelayDeliveryInbox.pending(journal, NOW) { true }.size)
    // Another push for the same invitation keeps the id; a new invitation gets its own.
    assertEquals(id, RelayCallJournal.register(journal, record("b"), call(), NOW, live))
    // Generation 3 is a new invitation of the same call, so it gets a fresh id.
    val next = RelayCallJournal.register(journal, record("c"), call(generation = 3), NOW, live)
    assertFalse(id == next)
    assertEquals(next, RelayCallJournal.find(journal, NOW, live) { it.getJSONObject("payload").getString("relay_event_id") == "c" })
    // At NOW + 60_000 every scope has reached its expiry, so find matches nothing.
    assertNull(RelayCallJournal.find(journal, NOW + 60_000, live) { true })
    // Scopes that stopped being current are pruned; the rest are bounded.
    RelayCallJournal.register(journal, record("stale"), call(generation = 4), NOW, live)
    (5..20).forEach { RelayCallJournal.register(journal, record("g$it"), call(generation = it), NOW, live) }
    // Once generations 2 to 20 have been registered, the next new invitation gets null instead of
    // an id.
    assertNull(RelayCallJournal.register(journal, record("full"), call(generation = 99), NOW, live))
    assertTrue(RelayCallJournal.scopes(journal).toString().length < 16_384)
    // Only the generation-2 scope fails the predicate. removed is just [id], so the stale scope
    // was no longer in the table by this point.
    val (removed, kept) = RelayCallJournal.reconcile(journal, NOW) { live(it) && it.getLong("generation") != 2L }
    assertEquals(listOf(id), removed)
    // kept lists exactly the keys left in the table, in the table's order.
    assertEquals(RelayCallJournal.scopes(journal).keys().asSequence().toList(), kept)
    assertTrue(journal.getJSONObject("pending").length() == 0)
  }

  @Test
  fun callPolicyTakesOnlyOneWellFormedEntryForTheOwner() {
    // Each reply breaks one rule: generation 0, 1.5 or the string "2", owner state away, call
    // status paused, a call id equal to the user id, or the owner listed twice. snapshot must
    // throw for every one of them.
    listOf(
      call(generation = 0), call(generation = 1.5), call(generation = "2"), call(state = "away"), call(status = "paused"),
      call().put("id", USER), call().apply { getJSONArray("participants").put(getJSONArray("participants").getJSONObject(0)) },
    ).forEach { value ->
      try { RelayCallPolicy.snapshot(record("e"), JSONObject().put("call", value)); fail("accepted $value") } catch (expected: Exception) {}
    }
    assertFalse(RelayCallPolicy.ringing(record("e"), call(status = "ended")))
    val scope = RelayCallPolicy.newScope(record("e"), call())
    // The scope takes callId, the generation as a Long (2) and expires = NOW + 60_000 from the
    // push expiry.
    assertEquals(listOf(CALL, 2L, NOW + 60_000), listOf(scope.get("callId"), scope.getLong("generation"), scope.getLong("expires")))
    // expires is exclusive: usable at NOW, not at NOW + 60_000.
    assertTrue(RelayCallPolicy.usable(scope, NOW) && !RelayCallPolicy.usable(scope, NOW + 60_000))
    scope.put("phase", "answering").put("answerStarted", NOW)
    // After answering starts at NOW, the scope is usable at 44 s but not at 45 s, although expires
    // is still 15 s away.
    assertTrue(RelayCallPolicy.usable(scope, NOW + 44_000) && !RelayCallPolicy.usable(scope, NOW + 45_000))
    // With cleanup = true the 45-second answering limit does not apply, so the scope is still
    // usable at 45 s.
    assertTrue(RelayCallPolicy.usable(scope, NOW + 45_000, cleanup = true))
  }

  @Test
  fun conferencePolicyNormalizesOnlyThisDevicesInvitation() {
    // Conference push whose call id is the session id.
    val record = record("e", SESSION, "conference")
    // The invitation deadline is 30 s out, earlier than the push's 60 s.
    val session = JSONObject().put("id", SESSION).put("conference_id", CONFERENCE).put("status", "ongoing")
      .put("current_user_invitation_state", "ringing").put("current_user_invitation_generation", 2)
      .put("current_user_invitation_deadline", Instant.ofEpochMilli(NOW + 30_000).toString())
    // invitation reads the session nested under session.session.
    val scope = RelayCallPolicy.newScope(record, RelayConferencePolicy.invitation(record, JSONObject().put("session", JSONObject().put("session", session))))
    // The scope keeps the session and ends at the earlier of the push and invitation deadlines.
    assertEquals(listOf(CONFERENCE, SESSION, NOW + 30_000), listOf(scope.get("callId"), scope.get("sessionId"), scope.getLong("expires")))
    // Gives the scope's owner a device id, so endpoint matching below has something to compare.
    scope.getJSONObject("record").getJSONObject("owner").put("deviceId", "device-1")
    // The current device's endpoint, already in state left.
    val device = JSONObject().put("is_current_device", true).put("user_id", USER).put("device_id", "device-1").put("state", "left")
    fun conference(endpoint: JSONObject, sessionId: String = SESSION) = JSONObject().put("conference", JSONObject()
      .put("id", CONFERENCE).put("active_session_id", sessionId).put("status", "ending").put("current_user_invitation_state", "expired")
      .put("current_user_invitation_generation", 2).put("endpoints", JSONArray().put(endpoint)))
    // An ending conference whose current device has left becomes call status ended, with
    // current_device_state and the owner participant both left.
    val call = RelayConferencePolicy.response(scope, conference(device)).getJSONObject("call")
    assertEquals(listOf("ended", "left", "left"), listOf(call.get("status"), call.get("current_device_state"),
      call.getJSONArray("participants").getJSONObject(0).get("state")))
    // An endpoint for device-2, or an active session id other than SESSION, makes response throw.
    listOf(conference(JSONObject(device.toString()).put("device_id", "device-2")), conference(device, CALL)).forEach {
      try { RelayConferencePolicy.response(scope, it); fail("accepted $it") } catch (expected: Exception) {}
    }
    // A numeric generation 2.0 is accepted as 2.
    RelayConferencePolicy.acknowledge(scope, JSONObject().put("invitation_generation", 2.0).put("session_id", SESSION).put("state", "left"), "left")
    try {
      // The same generation given as the string "2" must throw IllegalArgumentException.
      RelayConferencePolicy.acknowledge(scope, JSONObject().put("invitation_generation", "2").put("session_id", SESSION).put("state", "left"), "left")
      fail("string generation acknowledged")
    } catch (expected: IllegalArgumentException) {}
  }

  private companion object {
    /**
     * A fixed clock in epoch milliseconds that every expiry above is measured from.
     */
    const val NOW = 1_700_000_000_000L
    const val USER = "0e9f2c1a-1111-4222-8333-000000000001"
    const val CALL = "1e9f2c1a-1111-4222-8333-444455556666"
    const val CONFERENCE = "2e9f2c1a-1111-4222-8333-444455556666"
    const val SESSION = "3e9f2c1a-1111-4222-8333-444455556666"
  }
}
