package ru.talrilin.messenger.relay

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host

/** The binding vault, challenge receipts and delivery capture and inbox, as JS and FCM reach them. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayVaultTest {
  private lateinit var host: Host

  @Before
  fun setUp() {
    // The vault keeps its preferences for the process; each test starts from the new application's.
    RelayVault::class.java.getDeclaredField("preferences").apply { isAccessible = true }.set(null, null)
    host = Host().start()
  }

  private fun call(method: String, vararg args: Any?) = host.call("TalrilinRelayModule.$method", JSONArray(args.toList()))
  private fun snapshot() = JSONObject(JSONArray("[" + call("snapshot").removePrefix("resolve: ") + "]").getString(0))

  @Test
  fun bindingVaultSwapsOnlyOnUnchangedCounters() {
    assertEquals("{\"revision\":0,\"epoch\":0,\"state\":{}}", snapshot().toString())
    assertEquals("resolve: true", call("compareAndSwap", 0, 0, "{\"binding\":1}"))
    assertEquals("resolve: false", call("compareAndSwap", 0, 0, "{\"binding\":2}"))
    // The state must be a JSON object of at most 64 KiB.
    assertEquals(UNAVAILABLE, call("compareAndSwap", 1, 0, "[1]"))
    assertEquals(UNAVAILABLE, call("compareAndSwap", 1, 0, "{\"a\":\"" + "x".repeat(65_536) + "\"}"))
    assertEquals("resolve: true", call("invalidateBinding"))
    assertEquals("{\"revision\":2,\"epoch\":1,\"state\":{\"binding\":1}}", snapshot().toString())
    assertEquals("resolve: false", call("compareAndSwap", 2, 0, "{}"))
    // Signing out invalidates the binding as well.
    host.call("NativeCallSessionModule.syncSession", JSONArray().put(JSONObject.NULL))
    assertEquals(2, snapshot().getInt("epoch"))
  }

  private fun challenge(id: String, expiresIn: Long = 60, proof: String = PROOF) = JSONObject()
    .put("relay_version", "1").put("relay_kind", "challenge").put("relay_challenge_id", id)
    .put("relay_proof", proof).put("relay_expires_at", Instant.now().plusSeconds(expiresIn).toString())

  @Test
  fun challengeReceiptsAreKeptOnlyWhenValid() {
    val id = "0e9f2c1a-1111-4222-8333-444455556666"
    // A challenge push is remembered by the push handler.
    host.push(challenge(id).put("extra", "dropped"))
    val stored = JSONObject(JSONArray("[" + call("receipt", id).removePrefix("resolve: ") + "]").getString(0))
    assertEquals(listOf("relay_challenge_id", "relay_expires_at", "relay_kind", "relay_proof", "relay_version"),
      stored.keys().asSequence().sorted().toList())
    assertEquals(PROOF, stored.getString("relay_proof"))
    // Invalid id, proof or expiry: handled but not stored; anything but a v1 challenge: not handled.
    val other = "1e9f2c1a-1111-4222-8333-444455556666"
    listOf(challenge(other.uppercase()), challenge(other, proof = PROOF.dropLast(1) + "B"), challenge(other, 331), challenge(other, -1))
      .forEach { assertEquals("resolve: true", call("rememberReceipt", it.toString())) }
    assertEquals("resolve: null", call("receipt", other))
    assertEquals("resolve: false", call("rememberReceipt", challenge(other).put("relay_version", "2").toString()))
    assertEquals(UNAVAILABLE, call("rememberReceipt", challenge(other).put("pad", "x".repeat(8_192)).toString()))
    // Sixteen receipts at most: the oldest goes first.
    (1..16).forEach { call("rememberReceipt", challenge("%08x-1111-4222-8333-444455556666".format(it)).toString()) }
    assertEquals("resolve: null", call("receipt", id))
    assertTrue(call("receipt", "00000010-1111-4222-8333-444455556666").contains(PROOF))
  }

  @Test
  fun deliveriesAreRejectedByTheAuthorityCheck() {
    // A complete relay delivery for a bound installation: the build keeps RelayDeliveryPolicy's hidden
    // patterns blank, so authorize refuses every delivery and nothing reaches the inbox.
    call("compareAndSwap", 0, 0, JSONObject().put("version", 1).put("relayOrigin", "https://relay.test")
      .put("binding", JSONObject().put("epoch", 0).put("handle", PROOF).put("generation", 1)).toString())
    val payload = JSONObject().put("relay_version", "1").put("relay_kind", "message").put("relay_handle", PROOF)
      .put("relay_generation", "1").put("relay_event_id", "2e9f2c1a-1111-4222-8333-444455556666")
      .put("relay_expires_at", Instant.now().plusSeconds(60).toString())
    host.call("NativeCallSessionModule.syncSession", JSONArray().put(JSONObject()
      .put("accessToken", "a.b.c").put("refreshToken", "r").put("user", JSONObject().put("id", "u"))))
    assertEquals("resolve: false", call("captureDelivery", payload.toString()))
    host.push(payload)
    assertEquals("resolve: \"[]\"", call("pendingDeliveries"))
    val record = JSONObject().put("payload", payload).put("epoch", 0).put("owner", JSONObject())
    assertEquals("resolve: false", call("isDeliveryCurrent", record.toString()))
    assertEquals("resolve: false", call("claimDelivery", record.toString()))
    assertEquals(UNAVAILABLE, call("captureDelivery", payload.put("pad", "x".repeat(8_192)).toString()))
  }

  private fun record(event: String, expires: Long) = JSONObject().put("epoch", 0).put("payload", JSONObject()
    .put("relay_handle", "h").put("relay_generation", "1").put("relay_event_id", event)
    .put("relay_expires_at", Instant.ofEpochMilli(expires).toString()))

  @Test
  fun inboxDeduplicatesBoundsAndPrunes() {
    val journal = JSONObject()
    val now = 1_000_000L
    assertTrue(RelayDeliveryInbox.offer(journal, record("a", now + 10), now))
    assertFalse(RelayDeliveryInbox.offer(journal, record("a", now + 10), now))
    assertFalse(RelayDeliveryInbox.offer(journal, record("late", now), now))
    // A claimed delivery is still seen, so a repeat push is not taken again.
    assertTrue(RelayDeliveryInbox.claim(journal, record("a", now + 10)))
    assertFalse(RelayDeliveryInbox.claim(journal, record("a", now + 10)))
    assertFalse(RelayDeliveryInbox.offer(journal, record("a", now + 10), now))
    (1 until RelayDeliveryInbox.MAX_PENDING).forEach { RelayDeliveryInbox.offer(journal, record("p$it", now + 1_000), now) }
    assertTrue(RelayDeliveryInbox.offer(journal, record("full", now + 1_000), now))
    assertFalse(RelayDeliveryInbox.offer(journal, record("over", now + 1_000), now))
    // Records that are no longer current leave the inbox; expired ones leave seen and pending.
    assertEquals(RelayDeliveryInbox.MAX_PENDING - 1,
      RelayDeliveryInbox.pending(journal, now) { it.getJSONObject("payload").getString("relay_event_id") != "full" }.size)
    assertEquals(0, RelayDeliveryInbox.pending(journal, now + 1_000) { true }.size)
    assertEquals(0, journal.getJSONObject("seen").length())
  }

  private companion object {
    const val UNAVAILABLE = "reject: relay_unavailable Relay operation unavailable"
    val PROOF = "A".repeat(42) + "w"
  }
}
