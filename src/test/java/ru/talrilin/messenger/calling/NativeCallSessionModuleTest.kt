package ru.talrilin.messenger.calling

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import backend.ApiServer
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.AudioDeviceInfoBuilder
import ru.talrilin.messenger.testing.Host
import ru.talrilin.messenger.testing.RecordingPromise
import java.io.File

/**
 * NativeCallSessionModule as JS reaches it (the module the app's package registers), against the API
 * server stand-in on a free local port.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NativeCallSessionModuleTest {
  private lateinit var server: ApiServer
  private lateinit var host: Host
  private lateinit var module: NativeCallSessionModule

  @Before
  fun setUp() {
    freshProcess()
    server = ApiServer.start(0, File("stubs/backend/sample-state.json").readText())
    host = Host().start()
    module = host.module("NativeCallSessionModule") as NativeCallSessionModule
    settle { module.syncApiBaseUrl(server.baseUrl(), it) }
    settle { module.syncDeviceIdentity("dev-alice", " ", it) }
    signIn("alice-access-1")
  }

  @After
  fun tearDown() {
    server.stop()
  }

  @Test
  fun sessionSyncKeepsOnlyCompleteSessionsAndDebugUrlIsHandedOverOnce() {
    val stored = JSONObject(settle { module.getSessionJson(it) }.value as String)
    assertEquals("alice-access-1", stored.getString("accessToken"))

    // A blank refresh token clears the stored session, and the call API then has nothing to sign with.
    settle { module.syncSession(Host.map(session("alice-access-1").put("refreshToken", "  ")), it) }
    assertNull(settle { module.getSessionJson(it) }.value)
    val start = settle { module.startOrAttachCall("call-1", it) }
    assertEquals("ERR_NATIVE_CALL_START", start.code)

    val url = "talrilin://debug?build=7"
    host.activity(JSONObject().put("data", url))
    assertEquals(url, (host.context.eventsNamed("NativeCallDebugUrl").last() as ReadableMap).getString("url"))
    assertEquals(url, (settle { module.consumePendingDebugUrl(it) }.value as ReadableMap).getString("url"))
    assertNull(settle { module.consumePendingDebugUrl(it) }.value)
  }

  @Test
  fun callLifecycleRunsAgainstTheServerUpToNativeMedia() {
    // A stale access token: the API refreshes once, retries, and the rotated tokens are stored.
    signIn("expired-access")
    val attached = settle { module.startOrAttachCall("call-1", it) }.map()
    assertEquals("can_join", attached.getString("phase"))
    assertEquals("Борис", attached.getString("title"))
    assertEquals("can_join", (host.context.eventsNamed("NativeCallSessionState").last() as ReadableMap).getString("phase"))
    val rotated = JSONObject(settle { module.getSessionJson(it) }.value as String).getString("accessToken")
    assertNotEquals("expired-access", rotated)
    assertEquals(serverUser("u-alice").getString("access_token"), rotated)

    // Answer: the server joins this device and hands out a join token, the call service is promoted,
    // then LiveKit's native media, which a JVM cannot load, fails the connection.
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    host.activity(JSONObject())
    val answer = RecordingPromise()
    module.answerCall("call-1", false, answer)
    host.await(9_000) { runRequestedService(); answer.settled }
    assertEquals("ERR_NATIVE_CALL_ANSWER", answer.code)
    assertEquals("joined", serverParticipant("call-1", "u-alice").getString("state"))
    assertTrue(serverParticipant("call-1", "u-alice").getString("join_token").startsWith("jt-"))
    assertEquals("joining", settle { module.getActiveCallSession(it) }.map().getString("phase"))

    assertEquals(true, settle { module.leaveCall("call-1", it) }.value)
    assertNull(settle { module.getActiveCallSession(it) }.value)
    assertEquals("left", serverParticipant("call-1", "u-alice").getString("state"))
    assertFalse(serverParticipant("call-1", "u-alice").has("join_token"))
    // The device that left is still among the call's endpoints; only joined ones are counted.
    assertEquals(1, settle { module.startOrAttachCall("call-1", it) }.map().getInt("participantCount"))

    // While the background runtime owns call media, start and answer are refused before the server.
    shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName).applicationInfo!!.metaData =
        Bundle().apply { putBoolean("ru.talrilin.BACKGROUND_CALLS", true) }
    assertEquals("ERR_CALL_RUNTIME_OWNER", settle { module.answerCall("call-1", true, it) }.code)
    assertEquals("left", serverParticipant("call-1", "u-alice").getString("state"))
  }

  @Test
  fun mediaWithoutRoomResolvesAndLeavesTheServerAlone() {
    settle { module.startOrAttachCall("call-1", it) }
    assertEquals(true, settle { module.setMicrophoneMuted("call-1", true, it) }.value)
    assertEquals(true, settle { module.setCameraEnabled("call-1", true, it) }.value)
    assertEquals(true, settle { module.flipCamera(it) }.value)
    assertFalse(serverParticipant("call-1", "u-alice").has("microphone_muted"))
  }

  @Test
  fun screenSharePermissionFlow() {
    // With no foreground activity the permission cannot be asked for.
    val unavailable = settle { module.setScreenShareEnabled("call-1", true, it) }.map()
    assertEquals("permission_request_unavailable", unavailable.getString("failureReason"))

    host.activity(JSONObject())
    val activity = host.activity!!.get()
    val first = RecordingPromise()
    module.setScreenShareEnabled(" call-1 ", true, first)
    assertEquals(46031, shadowOf(activity).nextStartedActivityForResult.requestCode)
    assertEquals("ERR_NATIVE_CALL_SCREEN_SHARE_BUSY", settle { module.setScreenShareEnabled("call-1", true, it) }.code)
    // Another screen's result is not taken for the projection grant.
    host.context.onActivityResult(activity, 7, Activity.RESULT_OK, Intent())
    host.idle(50)
    assertFalse(first.settled)
    host.context.onActivityResult(activity, 46031, Activity.RESULT_CANCELED, null)
    host.await(5_000) { first.settled }
    assertEquals("call-1", first.map().getString("callId"))
    assertEquals("permission_denied", first.map().getString("failureReason"))
    assertEquals("permission_denied", settle { module.getScreenShareState("call-1", it) }.map().getString("failureReason"))

    // A dialog still open when the module goes away settles its promise.
    val open = RecordingPromise()
    module.setScreenShareEnabled("call-1", true, open)
    module.invalidate()
    assertEquals("ERR_NATIVE_CALL_SCREEN_SHARE_CANCELLED", open.code)
  }

  @Test
  fun audioRoutingFollowsTheDevicesAndIsAnnounced() {
    val audio = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val shadowAudio = shadowOf(audio)
    shadowAudio.setAvailableCommunicationDevices(
        listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).map(::device))
    settle { module.startOrAttachCall("call-1", it) }

    val speaker = settle { module.selectAudioOutput("call-1", "force_speaker", it) }.map()
    assertEquals("speaker", speaker.getString("currentAudioOutput"))
    assertEquals("", speaker.getString("audioRouteError"))
    // The system default of an audio call without accessories is the earpiece.
    assertEquals("earpiece", settle { module.selectAudioDevice("call-1", "default", it) }.map().getString("currentAudioOutput"))

    // A plugged headset is announced to JS and becomes the default route.
    shadowAudio.addAvailableCommunicationDevice(device(AudioDeviceInfo.TYPE_WIRED_HEADSET), true)
    host.idle(50)
    val announced = (host.context.eventsNamed("CallAudioRouteChanged").last() as ReadableMap).toHashMap()
    assertTrue(announced.toString(), "headset" in announced["availableAudioOutputs"] as List<*>)
    assertEquals("headset", settle { module.selectAudioDevice("call-1", "system_default", it) }.map().getString("currentAudioOutput"))

    assertEquals(true, settle { module.clearReactAudioRoute(it) }.value)
    assertNull(audio.communicationDevice)
  }

  @Test
  fun callReadinessNamesItsBlockersAndOpensTheirSettings() {
    // Without the microphone permission readiness names the blocker.
    val notReady = settle { module.getCallReadiness(it) }.map()
    assertFalse(notReady.getBoolean("activeCallReady"))
    assertTrue(notReady.getArray("blockers")!!.toArrayList().contains("microphone_permission"))

    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    host.activity(JSONObject())
    assertFalse(settle { module.getCallReadiness(it) }.map().getArray("blockers")!!.toArrayList().contains("microphone_permission"))

    assertEquals(true, settle { module.openCallReadinessSettings("full_screen_intent", it) }.value)
    val settings = shadowOf(host.app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.action)
    assertEquals("package:${host.app.packageName}", settings.dataString)
  }

  /**
   * Robolectric gives each test a new Application while Kotlin objects live on: the objects that keep
   * the first application are set back as a new process starts them.
   */
  private fun freshProcess() {
    fun reset(owner: Any, field: String, value: Any?) =
        owner.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
    reset(NativeCallSessionManager, "appContext", null)
    reset(NativeCallSessionManager, "audioDeviceCallbackRegistered", false)
    reset(NativeCallForegroundEligibility, "initialized", false)
  }

  private fun settle(block: (Promise) -> Unit): RecordingPromise =
      RecordingPromise().also { promise ->
        block(promise)
        host.await(9_000) { promise.settled }
      }

  private fun RecordingPromise.map(): ReadableMap = value as ReadableMap

  private fun session(accessToken: String) =
      JSONObject().put("accessToken", accessToken).put("refreshToken", "alice-refresh-1")
          .put("user", JSONObject().put("id", "u-alice"))

  private fun signIn(accessToken: String) {
    settle { module.syncSession(Host.map(session(accessToken)), it) }
  }

  /** Plays Android's part: runs the call service the controller asked for, as the system would. */
  private fun runRequestedService(): Intent? =
      shadowOf(host.app).nextStartedService?.also { intent ->
        Robolectric.buildService(NativeCallSessionService::class.java, intent).create().startCommand(0, 1)
      }

  private fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  private fun serverUser(id: String): JSONObject = find(JSONObject(server.snapshot()).getJSONArray("users"), "id", id)

  private fun serverParticipant(callId: String, userId: String): JSONObject =
      find(find(JSONObject(server.snapshot()).getJSONArray("calls"), "id", callId).getJSONArray("participants"), "user_id", userId)

  private fun find(items: org.json.JSONArray, key: String, value: String): JSONObject =
      (0 until items.length()).map(items::getJSONObject).first { it.optString(key) == value }
}
