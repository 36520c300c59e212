package ru.talrilin.messenger.relay

import android.os.Looper
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host
import ru.talrilin.messenger.testing.RecordingPromise

/** The relay control channel against a local HTTPS relay that the JVM trusts for this test. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class RelayControlChannelTest {
  private val server = MockWebServer()
  private lateinit var host: Host
  /**
   * 43 characters ending in w; a credential of the same length ending in B is refused below.
   */
  private val credential = "A".repeat(42) + "w"

  @Before
  fun setUp() {
    val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    // Serves TLS with the held certificate; false turns off proxy tunnelling.
    server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
    // Port 0 lets the OS pick a free port, which origin() then reads back.
    server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    val store = File.createTempFile("relay-trust", ".p12")
    KeyStore.getInstance("PKCS12").apply {
      load(null, null)
      setCertificateEntry("relay", certificate.certificate)
      store.outputStream().use { store(it, "secret".toCharArray()) }
    }
    // The system properties are set before Host.start, and the store file holds only the test
    // certificate.
    System.setProperty("javax.net.ssl.trustStore", store.path)
    System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    System.setProperty("javax.net.ssl.trustStorePassword", "secret")
    host = Host().start()
    origin("https://127.0.0.1:${server.port}")
  }

  @After
  fun tearDown() {
    // Clears the trust properties so later tests in the JVM get the default trust store.
    listOf("trustStore", "trustStoreType", "trustStorePassword").forEach { System.clearProperty("javax.net.ssl.$it") }
    server.shutdown()
  }

  /**
   * Rewrites ru.talrilin.PUSH_RELAY_ORIGIN in the application meta-data, so tests can swap the
   * origin mid-test.
   */
  private fun origin(value: String) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
      .putString("ru.talrilin.PUSH_RELAY_ORIGIN", value)
  }

  private fun resolved(outcome: String) = JSONObject(outcome.removePrefix("resolve: "))

  /**
   * Arguments in order: request id, path, method, body, credential.
   */
  private fun request(vararg args: Any?) = host.call("TalrilinRelayModule.request", JSONArray(args.toList()))

  @Test
  fun passesAllowListedRequestsThroughAndReportsAnyStatus() {
    resolved(host.call("TalrilinRelayModule.configuration")).let {
      assertEquals("https://127.0.0.1:${server.port}", it.getString("origin"))
      // No binding has been stored, so deliveryReady is false.
      assertEquals(false, it.getBoolean("deliveryReady"))
    }
    server.enqueue(MockResponse().setBody("{\"relay\":1}").setHeader("Content-Type", "application/json"))
    resolved(request("a", "/v1/relay/capabilities", "GET", null, null)).let {
      assertEquals(listOf(200, "{\"relay\":1}", "application/json"), listOf(it.get("status"), it.get("body"), it.get("contentType")))
    }
    server.takeRequest().let {
      assertEquals("GET", it.method)
      assertEquals("application/json", it.getHeader("Accept"))
      // No credential was given, so no Authorization header is sent.
      assertNull(it.getHeader("Authorization"))
    }
    server.enqueue(MockResponse().setResponseCode(409).setBody("conflict"))
    // A 409 still resolves, with its status and body; only channel failures reject.
    resolved(request("b", "/v1/relay/bindings", "POST", "{\"x\":1}", credential)).let {
      assertEquals(listOf(409, "conflict"), listOf(it.get("status"), it.get("body")))
    }
    server.takeRequest().let {
      assertEquals("Bearer $credential", it.getHeader("Authorization"))
      assertEquals("application/json; charset=utf-8", it.getHeader("Content-Type"))
      assertEquals("{\"x\":1}", it.body.readUtf8())
    }
    // An oversized reply rejects too.
    server.enqueue(MockResponse().setBody("x".repeat(16_385)))
    // A reply of 16,385 bytes rejects, one byte over 16 KiB.
    assertEquals(UNAVAILABLE, request("c", "/v1/relay/capabilities", "GET", null, null))
  }

  @Test
  fun refusesWhatTheAllowListDoesNotName() {
    // Each entry breaks one rule: bindings by GET, a GET with a body, capabilities with a
    // credential, an unlisted path, a POST without a body, a 16,385-character body, a wrong
    // credential, a 65-character id, or an empty id.
    listOf(
      arrayOf("a", "/v1/relay/bindings", "GET", null, null),
      arrayOf("a", "/v1/relay/capabilities", "GET", "{}", null),
      arrayOf("a", "/v1/relay/capabilities", "GET", null, credential),
      arrayOf("a", "/v1/relay/other", "POST", "{}", null),
      arrayOf("a", "/v1/relay/bindings", "POST", null, null),
      arrayOf("a", "/v1/relay/bindings", "POST", "x".repeat(16_385), null),
      arrayOf("a", "/v1/relay/bindings", "POST", "{}", "A".repeat(42) + "B"),
      arrayOf("a".repeat(65), "/v1/relay/bindings", "POST", "{}", null),
      arrayOf("", "/v1/relay/bindings", "POST", "{}", null),
    ).forEach { assertEquals(it.toList().toString(), UNAVAILABLE, request(*it)) }
    // Every refusal happens before the network, so the server saw no request.
    assertEquals(0, server.requestCount)
    // An origin that is not a bare https origin fails configuration and every request.
    origin("https://127.0.0.1:${server.port}/path")
    // An origin with a path fails configuration itself, not just requests.
    assertEquals(UNAVAILABLE, host.call("TalrilinRelayModule.configuration"))
    assertEquals(UNAVAILABLE, request("a", "/v1/relay/capabilities", "GET", null, null))
    origin("")
    // An empty origin still resolves configuration, with origin "", but no request can be sent.
    assertEquals("", resolved(host.call("TalrilinRelayModule.configuration")).getString("origin"))
    assertEquals(UNAVAILABLE, request("a", "/v1/relay/capabilities", "GET", null, null))
  }

  @Test
  fun boundsInFlightRequestsAndCancelsById() {
    val module = host.module("TalrilinRelayModule") as RelayNativeModule
    // A 4-second header delay keeps each request in flight while the test inspects the bounds.
    repeat(9) { server.enqueue(MockResponse().setBody("{}").setHeadersDelay(4, TimeUnit.SECONDS)) }
    val promises = (0 until 8).map { RecordingPromise().also { p -> module.request("r$it", "/v1/relay/capabilities", "GET", null, null, p) } }
    // Reusing the in-flight id r0 rejects at once.
    val duplicate = RecordingPromise().also { module.request("r0", "/v1/relay/capabilities", "GET", null, null, it) }
    // A ninth concurrent request rejects, so at most eight run at once.
    val ninth = RecordingPromise().also { module.request("r8", "/v1/relay/capabilities", "GET", null, null, it) }
    assertEquals(UNAVAILABLE, duplicate.outcome)
    assertEquals(UNAVAILABLE, ninth.outcome)
    module.cancel("r3")
    host.await(2_000) { promises[3].settled }
    assertEquals(UNAVAILABLE, promises[3].outcome)
    // cancel settles only r3; the other seven are still waiting on the server.
    assertTrue(promises.filterIndexed { i, _ -> i != 3 }.none { it.settled })
    // invalidate cancels every call still in flight.
    module.invalidate()
    host.await(2_000) { promises.all { it.settled } }
    assertTrue(promises.all { it.outcome == UNAVAILABLE })
    // Drains main-looper tasks posted as the promises settled.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private companion object {
    const val UNAVAILABLE = "reject: relay_unavailable Relay operation unavailable"
  }
}
