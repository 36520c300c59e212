/*
 * Tests RelayMessageWorker, RelayMessageConsumer and RelayCallSerial. RelayMessageConsumer decides
 * for each relay record whether to look up a badge count, retry or finish, and RelayCallSerial
 * runs operations one at a time per id. consumer() wires three lambdas — is the record current,
 * look up the count, finish with a count — and each appends to log. Tests can therefore assert the
 * order of calls as well as the Outcome.
 */
package ru.talrilin.messenger.relay

import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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
import ru.talrilin.messenger.testing.Host

/** The message and badge worker, and the serial gate of relay call operations. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayMessageWorkerTest {
  private val log = mutableListOf<String>()

  private fun record(kind: String) = JSONObject().put("payload", JSONObject().put("relay_kind", kind).put("relay_event_id", "e1"))

  /**
   * The finish lambda always reports success and logs the count it receives.
   */
  private fun consumer(current: () -> Boolean, lookup: () -> Int) = RelayMessageConsumer(
    { log += "current"; current() },
    { log += "lookup"; lookup() },
    { _, count -> log += "finish:$count"; true },
  )

  @Test
  fun workerFinishesWhenItsDeliveryIsGone() {
    val host = Host().start()
    host.call("NativeCallSessionModule.syncSession", JSONArray().put(JSONObject()
      .put("accessToken", "a.b.c").put("refreshToken", "r").put("user", JSONObject().put("id", "u"))))
    val parameters = WorkerParameters::class.java.constructors.single().newInstance(UUID.randomUUID(),
      Data.Builder().putString("key", "0".repeat(64)).build(), emptyList<String>(), WorkerParameters.RuntimeExtras(), 0, 0,
      Executors.newSingleThreadExecutor(), Dispatchers.Default, null, null, null, null) as WorkerParameters
    // A key of 64 zeros names no delivery, so the worker returns success even with a signed-in
    // session.
    assertEquals(ListenableWorker.Result.success(), runBlocking { RelayMessageWorker(host.app, parameters).doWork() })
  }

  @Test
  fun consumerLooksUpTheBadgeOnlyForCurrentMessages() = runBlocking {
    // The call kind is UNSUPPORTED without asking current, as the log below shows.
    assertEquals(RelayMessageConsumer.Outcome.UNSUPPORTED, consumer({ true }, { 1 }).consume(record("call")))
    assertEquals(RelayMessageConsumer.Outcome.DONE, consumer({ false }, { 1 }).consume(record("message")))
    assertEquals(listOf("current"), log)
    log.clear()
    assertEquals(RelayMessageConsumer.Outcome.DONE, consumer({ true }, { 3 }).consume(record("badge")))
    // current is checked again after the lookup, before finish gets the count.
    assertEquals(listOf("current", "lookup", "current", "finish:3"), log)
    // A record that stopped being current during the lookup is left alone.
    var calls = 0
    log.clear()
    // current is true before the lookup and false after it, so finish is never reached.
    consumer({ ++calls == 1 }, { 3 }).consume(record("message"))
    assertFalse(log.any { it.startsWith("finish") })
  }

  @Test
  fun consumerRetriesOnlyRetryableFailuresOfCurrentRecords() = runBlocking {
    // A retryable lookup failure on a current record gives RETRY and skips finish.
    assertEquals(RelayMessageConsumer.Outcome.RETRY, consumer({ true }, { throw RelayGatewayFailure(true) }).consume(record("message")))
    assertFalse("finish:null" in log)
    // A permanent failure finishes the record with a null count.
    assertEquals(RelayMessageConsumer.Outcome.DONE, consumer({ true }, { throw RelayGatewayFailure(false, status = 404) }).consume(record("message")))
    assertTrue("finish:null" in log)
    var calls = 0
    log.clear()
    // A retryable failure whose record is no longer current on the recheck is finished with a null
    // count instead of retried.
    assertEquals(RelayMessageConsumer.Outcome.DONE, consumer({ ++calls == 1 }, { throw RelayGatewayFailure(true) }).consume(record("message")))
    assertEquals("finish:null", log.last())
  }

  @Test
  fun finishClaimsBeforeItPresentsAndNotifiesOnlyForNewMessages() {
    // finish takes current, claim and present. When the record is not current, it returns false
    // before claiming.
    assertFalse(RelayMessageConsumer.finish({ false }, { log += "claim"; true }, { log += "present" }))
    // A failed claim returns false without presenting.
    assertFalse(RelayMessageConsumer.finish({ true }, { log += "claim"; false }, { log += "present" }))
    var current = 0
    // current is true before the claim and false after it, so the result is true but nothing is
    // presented.
    assertTrue(RelayMessageConsumer.finish({ ++current == 1 }, { log += "claim"; true }, { log += "present" }))
    assertEquals(listOf("claim", "claim"), log)
    // A message with count 2 gives the event id prefixed relay:, a fixed body and the open URL;
    // the title is left out of the comparison.
    assertEquals(mapOf("push_event_id" to "relay:e1", "body" to "У вас новое сообщение", "url" to "talrilin://open"),
      RelayMessageConsumer.message(record("message"), 2)!! - "title")
    // A count of 0, or a badge record, gives no notification.
    assertNull(RelayMessageConsumer.message(record("message"), 0))
    assertNull(RelayMessageConsumer.message(record("badge"), 2))
  }

  @Test
  fun serialRunsOneOperationPerIdAtATime() = runBlocking(Dispatchers.Default) {
    val serial = RelayCallSerial()
    val release = CompletableDeferred<Unit>()
    val order = java.util.Collections.synchronizedList(mutableListOf<String>())
    val first = async { serial.run("a") { order += "a1"; release.await(); order += "a1 end" } }
    // Spins until a1 is inside the serial, so the second "a" is sure to queue behind it.
    while (order.isEmpty()) Thread.yield()
    val second = async { serial.run("a") { order += "a2" } }
    async { serial.run("b") { order += "b" } }.await()
    // b ran while a1 was still held, and a2 is still waiting.
    assertEquals(listOf("a1", "b"), order.toList())
    release.complete(Unit)
    first.await(); second.await()
    // a2 starts only after a1 has finished.
    assertEquals(listOf("a1", "b", "a1 end", "a2"), order.toList())
    // A failing operation releases its id.
    runCatching { serial.run("a") { error("x") } }
    // The id is free again after the failure, and run returns the block's value.
    assertEquals("again", serial.run("a") { "again" })
  }
}
