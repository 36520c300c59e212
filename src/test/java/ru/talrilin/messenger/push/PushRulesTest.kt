/*
 * Unit checks of the rules beneath push intake. These are event deduplication kept in shared
 * preferences, the token request registry that lets one request run at a time, and the deadline
 * and retry schedule of incoming invitation validation. The retry tests inject a fake clock and
 * pause, so the backoff is recorded instead of slept. Each exception list scripts which attempts
 * fail.
 */
package ru.talrilin.messenger.push

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.calling.NativeCallHttpException
import ru.talrilin.messenger.testing.Host
import java.io.IOException
import java.security.MessageDigest
import javax.net.ssl.SSLException

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PushRulesTest {
  @Test
  fun dedupeRemembersAnEventForOneHourAndResetsCorruptHistory() {
    val context = Host().start().app
    val prefs = context.getSharedPreferences("talrilin_push_event_dedupe", Context.MODE_PRIVATE)
    val before = System.currentTimeMillis()
    assertTrue(PushEventDeduplicator.shouldProcess(context, "e1"))
    // Ids are trimmed, so " e1 " counts as a duplicate of e1.
    assertFalse(PushEventDeduplicator.shouldProcess(context, " e1 "))
    // A blank id is always processed and never blocks a later blank id.
    assertTrue(PushEventDeduplicator.shouldProcess(context, " "))
    assertTrue(PushEventDeduplicator.shouldProcess(context, " "))
    val stored = JSONArray(prefs.getString("entries", null)).getJSONObject(0)
    // Entries store the SHA-256 hex of the id rather than the id itself.
    assertEquals(sha256("e1"), stored.getString("key"))
    // The expiry is one hour after the call; the extra 60 s only absorbs the time the test itself
    // takes.
    assertTrue(stored.getLong("expires_at") - before in 3_600_000L..3_660_000L)

    // An entry past its expiry no longer blocks the event.
    val now = System.currentTimeMillis()
    prefs.edit().putString("entries", JSONArray()
        .put(JSONObject().put("key", sha256("old")).put("expires_at", now - 1))
        .put(JSONObject().put("key", sha256("fresh")).put("expires_at", now + 60_000)).toString()).commit()
    assertTrue(PushEventDeduplicator.shouldProcess(context, "old"))
    assertFalse(PushEventDeduplicator.shouldProcess(context, "fresh"))

    // Unparseable history is discarded, so "fresh" passes once and is then remembered anew.
    prefs.edit().putString("entries", "{not json").commit()
    assertTrue(PushEventDeduplicator.shouldProcess(context, "fresh"))
    assertFalse(PushEventDeduplicator.shouldProcess(context, "fresh"))
  }

  /**
   * Hex-encodes SHA-256 over the UTF-8 bytes, the form the stored keys take.
   */
  private fun sha256(value: String) =
      MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }

  @Test
  fun tokenRequestsRunOneAtATimeInArrivalOrder() {
    val registry = PushTokenRequestRegistry<String>()
    assertTrue(registry.begin("a", "A"))
    // begin refuses an id that is already registered.
    assertFalse(registry.begin("a", "again"))
    assertTrue(registry.begin("b", "B"))
    assertTrue(registry.begin("c", "C"))
    // claimNext hands out the oldest queued request, and returns null while one is running.
    assertEquals(PushTokenRequestRegistry.Claimed("a", "A"), registry.claimNext())
    assertNull(registry.claimNext())

    // A queued request is dropped outright; a stale id does not free the running slot.
    assertTrue(registry.cancel("b"))
    // c is queued, not running, so finishing it returns false and changes nothing.
    assertFalse(registry.finish("c"))
    // The running one is only flagged: its id stays taken and its result is dropped.
    assertTrue(registry.cancel("a"))
    assertFalse(registry.shouldContinue("a"))
    assertFalse(registry.begin("a", "again"))
    val delivered = mutableListOf<String>()
    // The callback gets nothing (delivered stays empty), and the slot frees so c can be claimed
    // next.
    assertFalse(registry.finish("a") { delivered += it })
    assertEquals(PushTokenRequestRegistry.Claimed("c", "C"), registry.claimNext())

    assertTrue(registry.begin("d", "D"))
    registry.clear()
    // After clear, even the running c cannot be finished, and the queued d is gone.
    assertFalse(registry.finish("c") { delivered += it })
    assertNull(registry.claimNext())
    assertTrue(delivered.isEmpty())
  }

  @Test
  fun invitationDeadlineIsCappedAtTwentySecondsFromNow() {
    val now = 1_000_000L
    // With no deadline field, the server timestamp now-40_000 plus 45_000 gives now+5_000; the
    // unstamped case below also lands 45 s after its reference time.
    assertEquals(now + 5_000, IncomingInvitationRetry.deadline(mapOf("server_timestamp_ms" to "${now - 40_000}"), 0, now))
    // A server deadline 60 s out is cut to now+20_000.
    assertEquals(now + 20_000, IncomingInvitationRetry.deadline(mapOf("invitation_deadline_ms" to "${now + 60_000}"), now, now))
    // A deadline already under the cap is kept as sent.
    assertEquals(now + 3_000, IncomingInvitationRetry.deadline(mapOf("invitation_deadline_ms" to "${now + 3_000}"), now, now))
    // Without a server timestamp the send time counts.
    assertEquals(now + 15_000, IncomingInvitationRetry.deadline(emptyMap(), now - 30_000, now))
  }

  /**
   * The clock moves only by recorded pauses. Each attempt pops one scripted exception, and an
   * empty queue means success. The helper returns the outcome together with every pause taken.
   */
  private fun validate(deadlineMs: Long, failures: List<Exception>): Pair<Boolean, List<Long>> {
    var clock = 0L
    val pauses = mutableListOf<Long>()
    val queue = ArrayDeque(failures)
    val result = runBlocking {
      IncomingInvitationRetry.validate(
          deadlineMs = deadlineMs,
          eligible = { true },
          attempt = { queue.removeFirstOrNull()?.let { throw it } ?: true },
          now = { clock },
          pause = { pauses += it; clock += it },
      )
    }
    return result to pauses
  }

  @Test
  fun validationRetriesOnlyTransientFailuresWhileTheDeadlineAllows() {
    // IOException and 503 are retried after 500 ms and then 1000 ms pauses; the third attempt
    // succeeds.
    assertEquals(true to listOf(500L, 1_000L), validate(20_000, listOf(IOException(), NativeCallHttpException(503))))
    // 404 ends at once with no pause.
    assertEquals(false to emptyList<Long>(), validate(20_000, listOf(NativeCallHttpException(404))))
    // A TLS failure is not retried.
    assertEquals(false to emptyList<Long>(), validate(20_000, listOf(SSLException("pin"))))
    // 429 is retried like a transient failure.
    assertEquals(true to listOf(500L), validate(20_000, listOf(NativeCallHttpException(429))))
    // After the 500 ms pause only 700 ms remain, less than the next 1000 ms pause.
    assertEquals(false to listOf(500L), validate(1_200, List(6) { IOException() }))
    // With ample time, six failures give five growing pauses and then a stop, so there are at most
    // six attempts.
    assertEquals(false to listOf(500L, 1_000L, 2_000L, 3_000L, 4_000L), validate(60_000, List(6) { IOException() }))
  }
}
