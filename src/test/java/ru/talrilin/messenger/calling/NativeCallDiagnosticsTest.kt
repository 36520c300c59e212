/*
 * Tests the diagnostic journal and the delivery of its batches to a local ApiServer. The journal
 * gets its storage and clock as lambdas over local variables, so creating a second journal over
 * the same stored string behaves like a restart, and moving now ages the batches. batch builds a
 * version-2 payload with one event for each type, sequences counting up from firstSequence, and an
 * extra note field. The delivery test starts the server from the sample state with
 * field-diagnostics consent off, stores the API address, device and session, and then polls the
 * server until a batch arrives.
 */
package ru.talrilin.messenger.calling

import backend.ApiServer
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn
import java.io.File

/**
 * Call diagnostics: the journal that keeps batches across restarts, and their delivery to the API server.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NativeCallDiagnosticsTest {
  /**
   * Both ids are in UUID form; a batch whose call id is not a UUID never reaches pending.
   */
  private val callId = "0b9d1c1e-52b4-4c59-9d43-3c1f0f1b2a10"
  private val sessionId = "6f1e7a2c-9a51-4c0e-8d3b-0e2f4a5b6c7d"

  private fun batch(firstSequence: Int, vararg types: String, call: String = callId) = JSONObject()
      .put("version", 2).put("engine", "android-native").put("platform", "android").put("call_kind", "direct")
      .put("call_id", call).put("diagnostic_session_id", sessionId)
      .put("events", JSONArray(types.mapIndexed { index, type ->
        JSONObject().put("event_type", type).put("sequence", firstSequence + index).put("elapsed_ms", 10).put("rtt_ms", 20).put("note", "free text")
      }))

  private fun JSONObject.types() = getJSONArray("events").let { events -> (0 until events.length()).map { events.getJSONObject(it).getString("event_type") } }

  @Test
  fun journalKeepsSanitizedBatchesOfOneOwnerAndMarksReplays() {
    var stored: String? = null
    var now = 10_000_000L
    // Each call builds a new journal over the same stored string and clock.
    fun journal() = NativeCallDiagnosticJournal({ stored }, { stored = it }, { now })
    val alice = NativeCallRequestScope("u-alice", "dev-alice", "http://127.0.0.1:1")
    val journal = journal()
    // add returns true even for batches it trims or keeps out of pending.
    assertTrue(journal.add(alice, batch(1, "attempt_started", "unknown_type")))
    assertTrue(journal.add(alice, batch(1, "attempt_started")))
    assertTrue(journal.add(alice, batch(1, "attempt_started", call = "not-a-uuid")))
    // Only one batch is pending: the unknown type, the repeat of sequence 1 and the non-UUID call
    // add nothing.
    val fresh = journal.pending(alice).single()
    assertEquals(listOf("attempt_started"), fresh.types())
    // The free-text note is dropped while the numeric rtt_ms is kept.
    assertFalse(fresh.getJSONArray("events").getJSONObject(0).has("note"))
    assertEquals(20, fresh.getJSONArray("events").getJSONObject(0).getInt("rtt_ms"))
    assertFalse(fresh.has("replayed"))

    // After a restart the stored batch is handed out again, marked as a replay, until it is acknowledged.
    val restarted = journal()
    val replay = restarted.pending(alice).single()
    assertTrue(replay.getBoolean("replayed"))
    restarted.acknowledge(replay)
    assertTrue(restarted.pending(alice).isEmpty())

    // Another account's batch evicts the first account's ones.
    restarted.add(alice, batch(5, "ended"))
    // Same device and server, different user id.
    val boris = alice.copy(userId = "u-boris")
    restarted.add(boris, batch(9, "ended"))
    assertTrue(restarted.pending(alice).isEmpty())
    restarted.add(boris, batch(9, "ended"))
    // A full day of 86400000 ms later, the second account has nothing pending either.
    now += 86_400_000L
    assertTrue(restarted.pending(boris).isEmpty())

    // Over 200 events the media samples go first.
    restarted.add(boris, batch(1, *Array(20) { "media_sample" }))
    for (index in 1..10) restarted.add(boris, batch(index * 20 + 1, *Array(20) { "attempt_started" }))
    val kept = restarted.pending(boris)
    assertEquals(10, kept.size)
    assertTrue(kept.all { it.types().all { type -> type == "attempt_started" } })
  }

  @Test
  fun queuedBatchReachesTheServerForTheSignedInDeviceOnly() {
    AndroidKeyStoreStandIn.install()
    // The app starts React Native, whose feature flags are set up for tests first (as the host does).
    ReactNativeFeatureFlagsForTests.setUp()
    val app = RuntimeEnvironment.getApplication()
    // Setting field_diagnostics to 0 withdraws consent in the server state.
    val state = File("stubs/backend/sample-state.json").readText().replace("\"field_diagnostics\": 1", "\"field_diagnostics\": 0")
    // Port 0 lets the server take any free port.
    val server = ApiServer.start(0, state)
    try {
      NativeCallRuntimeStore.syncApiBaseUrl(app, server.baseUrl())
      NativeCallRuntimeStore.syncDeviceIdentity(app, NativeDeviceIdentity("dev-alice", "android"))
      NativeCallRuntimeStore.syncSessionJson(app, null)
      NativeCallRuntimeStore.syncSession(app, NativeStoredSession("alice-access-1", "alice-refresh-1", "u-alice"))
      val owner = NativeCallApi(app).requestScope()!!

      // A batch of a device that is no longer signed in is dropped, not stored.
      assertTrue(NativeCallDiagnosticDelivery.enqueue(app, owner.copy(deviceId = "dev-old"), batch(1, "attempt_started")))
      assertTrue(NativeCallDiagnosticDelivery.enqueue(app, owner, batch(3, "media_connected", "incident_sample")))
      val deadline = System.currentTimeMillis() + 10_000
      var received = JSONArray()
      // Delivery is asynchronous, so the snapshot is polled every 20 ms for up to 10 s.
      while (received.length() == 0 && System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        received = JSONObject(server.snapshot()).getJSONArray("diagnostics")
      }
      val delivered = received.getJSONObject(0)
      assertEquals(1, received.length())
      assertEquals("u-alice", delivered.getString("user_id"))
      // Without field-diagnostics consent the incident samples stay on the device.
      assertEquals(listOf("media_connected"), delivered.getJSONObject("batch").types())
    } finally {
      // Stops the server in finally, so a failed assertion does not leave it running.
      server.stop()
    }
  }
}
