/*
 * Drives AndroidUpdateModule through a Robolectric Host: it calls the module's methods by name
 * with JSON arguments and reads each promise outcome as a "resolve: …" or "reject: CODE message"
 * string. HTTPS goes through CannedHttps, which answers by URL from canned responses. setOnline
 * and updatePreferences set the connectivity and the stored update state that the module and its
 * install receiver read and write. setUp clears the canned responses, and each test calls start()
 * before using host. The helpers at the end reach into the module by reflection and wait on
 * callback-style client calls.
 */
package ru.talrilin.messenger.updates

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.talrilin.messenger.testing.Host
import ru.talrilin.messenger.testing.RecordingPromise

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AndroidUpdateModuleTest {
  private lateinit var host: Host
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * Clears the canned responses before each test. They live in system properties and would
   * otherwise carry over from the previous test.
   */
  @Before fun setUp() {
    CannedHttps.install()
  }

  private fun start() { host = Host().start() }

  /**
   * Packs the varargs into a JSONArray, so call("selectUpdateSource", "play") sends ["play"].
   */
  private fun call(method: String, vararg args: Any?) = host.call("AndroidUpdateModule.$method", JSONArray(args.toList()))

  @Test fun getStateReportsInstalledBuildAndDirectChannel() {
    start()
    val state = host.state(call("getState"))
    assertEquals("direct", state.getString("primaryChannel"))
    assertTrue(state.isNull("selectedSource"))
    assertEquals("idle", state.getString("availability"))
    assertEquals("1.0.14", state.getString("currentVersionName"))
    // The version code comes back as a JSON number and is read as a double, so it is compared with
    // zero tolerance.
    assertEquals(1_800_000_044.0, state.getDouble("currentVersionCode"), 0.0)
    assertEquals("none", state.getString("failureCategory"))
    assertFalse(state.has("failureMessage"))
    assertFalse(state.getBoolean("isFallback"))
  }

  @Test fun checkWhileOfflineEndsInOfflineErrorAndEmitsOnlyToListeners() {
    start()
    setOnline(false)
    call("addListener", "AndroidUpdateStateChanged")
    val state = host.state(call("checkForUpdate"))
    assertEquals("error", state.getString("availability"))
    assertEquals("offline", state.getString("failureCategory"))
    assertEquals(emptyList<Any>(), host.stateArray("checkedSources"))
    assertEquals(listOf("checking", "error"),
        host.context.eventsNamed("AndroidUpdateStateChanged").map { JSONObject(Host.json(it)).getString("availability") })
    // After removeListeners, the second check emits nothing, so the count stays at the two events
    // from the first check.
    call("removeListeners", 5)
    call("checkForUpdate")
    assertEquals(2, host.context.eventsNamed("AndroidUpdateStateChanged").size)
  }

  @Test fun catalogThatCannotBeFetchedOrVerifiedGivesInvalidMetadata() {
    start()
    setOnline(true)
    val cases = listOf(
        null to "updates.example",
        "503\nunavailable" to "Metadata returned HTTP 503",
        "302\n" to "Metadata returned HTTP 302",
        "200\n" + envelope(catalogJson(), schemaVersion = 1) to "Unsupported signed-envelope version",
        "200\n" + envelope(catalogJson(), algorithm = "RSA_SHA256") to "Unsupported signature algorithm",
        // the signing key is fixed in the app, so a catalog signed by any other key is refused
        "200\n" + envelope(catalogJson()) to "Metadata signature is invalid",
    )
    for ((response, message) in cases) {
      // A null case removes the catalog's response, so the connection throws UnknownHostException
      // carrying the host "updates.example", which is the expected failure message.
      if (response == null) CannedHttps.responses.remove(CATALOG_URL) else CannedHttps.responses[CATALOG_URL] = response
      val state = host.state(call("checkForUpdate"))
      assertEquals(message, "error", state.getString("availability"))
      assertEquals(message, "invalid_metadata", state.getString("failureCategory"))
      assertEquals(message, state.getString("failureMessage"))
      assertEquals(emptyList<Any>(), host.stateArray("availableSources"))
    }
  }

  @Test fun installerWaitingForUserResumesAsInProgressAndOnlyItsSourceIsSelectable() {
    start()
    // Seeds the candidate a direct check would have stored. That lets the pending install be
    // reported with version, urgency and size without any fetch.
    updatePreferences().edit().putLong("direct_last_candidate_version_code", NEWER_CODE)
        .putString("direct_last_candidate_version_name", "1.0.15").putBoolean("direct_last_candidate_critical", true)
        .putLong("direct_last_candidate_size", 1234).apply()
    val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
    app.sendBroadcast(Intent("ru.talrilin.messenger.DIRECT_INSTALL_RESULT")
        .setClassName(app, "ru.talrilin.messenger.updates.DirectInstallResultReceiver")
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "waiting")
        .putExtra(Intent.EXTRA_INTENT, confirmation))
    // Runs the queued broadcast so that the receiver has stored the status and started the
    // confirmation intent before the asserts.
    host.idle(0)
    assertEquals(PackageInstaller.STATUS_PENDING_USER_ACTION, updatePreferences().getInt("direct_install_status", 0))
    assertEquals("waiting", updatePreferences().getString("direct_install_message", null))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(confirmation.action, started.action)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // No network is needed: the resumed install wins over a fresh check, and is reported on every check.
    setOnline(false)
    repeat(2) {
      val state = host.state(call("checkForUpdate"))
      assertEquals("in_progress", state.getString("availability"))
      assertEquals("direct", state.getString("selectedSource"))
      assertEquals("critical", state.getString("urgency"))
      assertEquals("1.0.15", state.getString("availableVersionName"))
      assertEquals(1234.0, state.getDouble("downloadSize"), 0.0)
    }
    assertEquals("resolve: [\"direct\"]", call("listAvailableSources"))
    // Once the pending direct install is resumed, only "direct" is eligible. A known but
    // ineligible source and an unknown name get the same rejection.
    assertEquals("reject: E_UPDATE_SOURCE The selected update source is not eligible", call("selectUpdateSource", "play"))
    assertEquals("reject: E_UPDATE_SOURCE The selected update source is not eligible", call("selectUpdateSource", "nowhere"))
    val selected = host.state(call("selectUpdateSource", "direct"))
    assertEquals("available", selected.getString("availability"))
    assertFalse(selected.getBoolean("isFallback"))
    // This process has verified no manifest, so the download cannot start, and nothing was downloaded.
    assertEquals("reject: E_UPDATE_BEGIN invalid_metadata", call("beginUpdate", JSONObject().put("allowMetered", true)))
    assertEquals("error", host.state(call("getState")).getString("availability"))
    assertEquals("reject: E_UPDATE_COMPLETE invalid_artifact", call("completeUpdate"))
  }

  @Test fun installReceiverRecordsMissingStatusAsFailure() {
    start()
    host.broadcast(JSONObject().put("class", "ru.talrilin.messenger.updates.DirectInstallResultReceiver"))
    assertEquals(PackageInstaller.STATUS_FAILURE, updatePreferences().getInt("direct_install_status", 0))
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test fun resumedInstallOutcomesAndDownloadsAreReportedBeforeAnyCheck() {
    start()
    setOnline(false)
    // Each installer status maps to the expected failureCategory and failureMessage pair. For
    // example, STATUS_FAILURE_ABORTED should give "user_cancelled" and "INSTALL_ABORTED".
    val outcomes = mapOf(
        PackageInstaller.STATUS_FAILURE_ABORTED to ("user_cancelled" to "INSTALL_ABORTED"),
        PackageInstaller.STATUS_FAILURE_BLOCKED to ("install_permission" to "INSTALL_BLOCKED"),
    )
    val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    val download = downloads.enqueue(DownloadManager.Request(Uri.parse("https://im.example/talrilin.apk")))
    // Marks the enqueued download as failed in the DownloadManager shadow. The module, rebuilt
    // below, should then find it through the stored id.
    shadowOf(shadowOf(downloads).getRequest(download)).status = DownloadManager.STATUS_FAILED
    updatePreferences().edit().putLong("direct_download_id", download).apply()
    // The download id is read when the module is made, as after an app restart.
    host.modules.removeAll { it.name == "AndroidUpdateModule" }
    host.modules += AndroidUpdatePackage().getModule("AndroidUpdateModule", host.context)!!
    for ((status, expected) in outcomes) {
      updatePreferences().edit().putInt("direct_install_status", status).apply()
      val state = host.state(call("checkForUpdate"))
      assertEquals("error", state.getString("availability"))
      assertEquals(expected.first, state.getString("failureCategory"))
      assertEquals(expected.second, state.getString("failureMessage"))
      // Each outcome is reported once.
      assertFalse(updatePreferences().contains("direct_install_status"))
    }
    // With the install outcomes used up, the failed download is what the check reports. Switching
    // it to running turns the next check into in_progress.
    assertEquals("invalid_artifact", host.state(call("checkForUpdate")).getString("failureCategory"))
    shadowOf(shadowOf(downloads).getRequest(download)).status = DownloadManager.STATUS_RUNNING
    assertEquals("in_progress", host.state(call("checkForUpdate")).getString("availability"))
  }

  @Test fun beginAndCompleteWithoutACheckedSourceAreRejected() {
    start()
    assertEquals("reject: E_UPDATE_SOURCE No eligible update source is selected", call("beginUpdate", null))
    assertEquals("reject: E_UPDATE_CLIENT No completable update is selected", call("completeUpdate"))
  }

  @Test fun openUpdateSettingsOpensThisAppsUnknownSourcesScreen() {
    start()
    assertEquals("resolve: null", call("openUpdateSettings"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
    assertEquals("package:ru.talrilin.messenger", started.dataString)
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test fun playAndRuStoreAnswerThatTheirStoreIsMissingHere() {
    start()
    for (source in listOf(UpdateSource.PLAY, UpdateSource.RUSTORE)) {
      val client = host.updateClient(source)
      // The check reports STORE_MISSING as a hard unavailability with no candidate. resume yields
      // an empty UpdateCheckResult, begin yields INTERNAL, and complete yields STORE_MISSING.
      val result = host.awaitCallback<UpdateCheckResult> { client.check(catalog(), it) }
      assertEquals(source.name, FailureCategory.STORE_MISSING, result.failure)
      assertTrue(source.name, result.hardUnavailable)
      assertNull(result.candidate)
      // Nothing to resume, and nothing to begin or complete.
      assertEquals(UpdateCheckResult(), host.awaitCallback<UpdateCheckResult> { client.resume(it) })
      val candidate = UpdateCandidate(source, "1.0.15", NEWER_CODE, false)
      assertEquals(FailureCategory.INTERNAL, host.awaitCallback<FailureCategory?> { client.begin(candidate, false, false, it) })
      assertEquals(FailureCategory.STORE_MISSING, host.awaitCallback<FailureCategory?> { client.complete(it) })
    }
    // With a null catalog, the Play client's message is asserted to be "PLAY_STORE_NOT_FOUND".
    assertEquals("PLAY_STORE_NOT_FOUND", host.awaitCallback<UpdateCheckResult> { host.updateClient(UpdateSource.PLAY).check(null, it) }.message)
  }
}

/**
 * Test-only: answers HTTPS requests from canned responses ("STATUS\nBODY" by URL), so no test reaches the
 * network; a URL without a response fails as an unknown host. URL's handler factory can be set once per JVM,
 * and each Robolectric sandbox loads this class anew, so the responses live in the system properties.
 */
object CannedHttps {
  @Suppress("UNCHECKED_CAST")
  val responses: MutableMap<String, String>
    get() = System.getProperties().getOrPut("talrilin.updates.canned") { ConcurrentHashMap<String, String>() } as MutableMap<String, String>

  fun install() {
    responses.clear()
    // putIfAbsent returns null only on the first install in the JVM. Later installs only clear the
    // responses, because URL.setURLStreamHandlerFactory throws an Error if it is called twice.
    if (System.getProperties().putIfAbsent("talrilin.updates.canned.installed", true) != null) return
    URL.setURLStreamHandlerFactory { protocol ->
      if (protocol != "https") null else object : URLStreamHandler() {
        override fun openConnection(url: URL) = Canned(url)
      }
    }
  }

  private class Canned(url: URL) : HttpURLConnection(url) {
    /**
     * Looked up on every access, so a response changed after the connection is opened is still
     * seen. A URL with no entry fails with UnknownHostException naming its host.
     */
    private val canned get() = responses[url.toString()] ?: throw UnknownHostException(url.host)
    override fun connect() { canned; connected = true }
    /**
     * "503\nunavailable" gives 503 and a body of "unavailable"; "302\n" gives 302 and an empty
     * body. A status that is not an integer throws NumberFormatException.
     */
    override fun getResponseCode() = canned.substringBefore('\n').toInt()
    override fun getInputStream(): InputStream = canned.substringAfter('\n').byteInputStream()
    override fun disconnect() = Unit
    override fun usingProxy() = false
  }
}

const val CATALOG_URL = "https://updates.example/downloads/android-release-catalog.v2.json"
const val NEWER_CODE = 1_800_000_050L

/** A signed envelope over [payload], signed with a P-256 key pair the test makes (not the app's key). */
fun envelope(payload: JSONObject, schemaVersion: Int = 2, algorithm: String = "ECDSA_P256_SHA256"): String {
  // A new P-256 key pair is made on every call, so the signature is valid for the payload but
  // never matches a key held elsewhere.
  val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
  val bytes = payload.toString().toByteArray()
  // SHA256withECDSA produces a DER-encoded signature over the payload's string bytes.
  val signature = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private); update(bytes) }.sign()
  // Payload and signature are both base64url-encoded without padding.
  val base64 = Base64.getUrlEncoder().withoutPadding()
  return JSONObject().put("schemaVersion", schemaVersion).put("algorithm", algorithm)
      .put("payload", base64.encodeToString(bytes)).put("signature", base64.encodeToString(signature)).toString()
}

/**
 * The catalog as JSON, with the same values as catalog() builds, for wrapping in a signed envelope
 * and serving over CannedHttps.
 */
fun catalogJson(directManifestUrl: String = "https://im.example/downloads/direct.json"): JSONObject = JSONObject()
    .put("packageName", "ru.talrilin.messenger").put("versionName", "1.0.15").put("versionCode", NEWER_CODE)
    .put("minimumSupportedVersionCode", 1).put("critical", false).put("publishedAt", "2025-01-01T00:00:00Z")
    .put("channels", JSONObject()
        .put("play", JSONObject().put("published", true).put("listingUrl", "https://play.example/app"))
        .put("rustore", JSONObject().put("published", true).put("listingUrl", "https://rustore.example/app"))
        .put("direct", JSONObject().put("published", true).put("manifestUrl", directManifestUrl)))

/**
 * Builds the parsed catalog model directly for calls to a client's check. directPublished sets
 * only the direct channel's published flag.
 */
fun catalog(directPublished: Boolean = true, versionCode: Long = NEWER_CODE, manifestUrl: String = "https://im.example/downloads/direct.json") =
  AndroidReleaseCatalog("ru.talrilin.messenger", "1.0.15", versionCode, 1, false, 0L, mapOf(
      UpdateSource.PLAY to CatalogChannel(true, "https://play.example/app"),
      UpdateSource.RUSTORE to CatalogChannel(true, "https://rustore.example/app"),
      UpdateSource.DIRECT to CatalogChannel(directPublished, manifestUrl)))

/** Sets the device online (INTERNET + VALIDATED) or with no active network. */
fun setOnline(online: Boolean) {
  val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  // Offline only marks the default network inactive and sets no capabilities.
  shadowOf(manager).setDefaultNetworkActive(online)
  if (online) {
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // Capabilities are attached to whatever network activeNetwork reports once the default network
    // is active.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
  }
}

/**
 * The tests seed and read the stored update state through this preferences file, using the same
 * keys the module and receiver use.
 */
fun updatePreferences() = RuntimeEnvironment.getApplication().getSharedPreferences("talrilin_android_updates", Context.MODE_PRIVATE)

/** The update clients as AndroidUpdateModule joins them (the property is protected). */
@Suppress("UNCHECKED_CAST")
fun Host.updateClient(source: UpdateSource): StoreUpdateClient =
  (BaseAndroidUpdateModule::class.java.getDeclaredMethod("getClients").apply { isAccessible = true }
      .invoke(module("AndroidUpdateModule")) as List<StoreUpdateClient>).first { it.source == source }

/** Runs [start] and waits (idling the main looper) for the value its callback hands back. */
fun <T> Host.awaitCallback(start: ((T) -> Unit) -> Unit): T {
  // The callback may run on another thread, so a latch signals that a value was handed back.
  val latch = CountDownLatch(1)
  var value: T? = null
  start { value = it; latch.countDown() }
  // Polls the latch without blocking, so the main looper keeps running between polls for up to
  // 10,000 ms.
  await(10_000) { latch.await(0, TimeUnit.MILLISECONDS) }
  // Fails with "callback never came" if the wait ends before the callback. A null value is
  // returned as is when T is nullable, as with FailureCategory?.
  check(latch.count == 0L) { "callback never came" }
  @Suppress("UNCHECKED_CAST")
  return value as T
}

/**
 * Only a resolved outcome parses. A "reject: …" string is not JSON, and JSONObject throws on it.
 */
fun Host.state(outcome: String): JSONObject = JSONObject(outcome.removePrefix("resolve: "))

/** An array of the module's state (Host.json drops arrays nested in maps). */
fun Host.stateArray(key: String): List<Any?> {
  // Calls getState directly with a recording promise, so the arrays reach the test as a
  // ReadableMap rather than through Host.json.
  val promise = RecordingPromise()
  (module("AndroidUpdateModule") as BaseAndroidUpdateModule).getState(promise)
  // Throws a NullPointerException if the state has no array under the key.
  return (promise.value as ReadableMap).getArray(key)!!.toArrayList()
}
