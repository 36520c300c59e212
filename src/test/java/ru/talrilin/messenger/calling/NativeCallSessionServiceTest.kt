/*
 * Drives the foreground call service through NativeCallSessionModule the way JS does, while the
 * test plays Android's part. Each service start the module requests is taken from Robolectric's
 * started-services queue and handed to a ServiceController by deliver. Results come back as
 * recorded promise outcomes or as the resolve strings of host.call, and the tests match JSON
 * fragments in them such as state, errorCode and generation. The controller and foreground
 * eligibility are process-wide, so the @Before hook terminates any leftover service and clears the
 * queue, and each test marks or expires eligibility itself.
 */
package ru.talrilin.messenger.calling

import android.Manifest
import android.app.Notification
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSystemClock
import ru.talrilin.messenger.testing.Host
import ru.talrilin.messenger.testing.RecordingPromise
import java.time.Duration

/** The foreground call service as JS drives it through NativeCallSessionModule. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NativeCallSessionServiceTest {
  private lateinit var host: Host
  /**
   * Pre-incremented in deliver, so each onStartCommand gets a fresh start id, the first being 1.
   */
  private var startId = 0

  @Before
  fun start() {
    host = Host().start()
    // The controller is process-wide: stop whatever an earlier test left behind.
    host.call("NativeCallSessionModule.terminateActiveCallService", JSONArray().put(""))
    // Clearing the queue keeps requests caused by that stop out of nextServiceIntent, so each test
    // reads only the intents it caused.
    shadowOf(host.app).clearStartedServices()
  }

  private fun module() = host.module("NativeCallSessionModule") as NativeCallSessionModule

  private fun startCall(callId: String, owner: String, metadata: JSONObject): RecordingPromise =
    RecordingPromise().also { module().startActiveCallService(callId, owner, Host.map(metadata), it) }

  private fun nextServiceIntent(): Intent? = shadowOf(host.app).nextStartedService

  /**
   * One controller is reused, so starts, updates and stops reach the same service instance;
   * host.idle then lets work the service queued run before the assertions.
   */
  private fun deliver(controller: ServiceController<NativeCallSessionService>, intent: Intent) {
    controller.withIntent(intent).startCommand(0, ++startId)
    host.idle(0)
  }

  /**
   * Waits up to five seconds for the promise, then returns its outcome text; the !! fails the test
   * if no outcome was recorded.
   */
  private fun result(promise: RecordingPromise): String {
    host.await(5_000) { promise.settled }
    return promise.outcome!!
  }

  @Test
  fun acquiredCallRunsInTheForegroundUpdatesAndStopsWhenReleased() {
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    NativeCallForegroundEligibility.markEligibleUserAction("test")
    // The call id is padded with spaces, and the activeCallId check below expects the trimmed c1.
    val promise = startCall(" c1 ", "owner-a", JSONObject().put("title", "Анна").put("state", "active"))
    val service = Robolectric.buildService(NativeCallSessionService::class.java).create()
    deliver(service, nextServiceIntent()!!)
    // The outcome text doubles as the assertion message, so a failure prints the whole result.
    assertTrue(result(promise), result(promise).contains("\"state\":\"foreground\"") && result(promise).contains("\"ok\":true"))
    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Анна", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals(listOf("Выключить микрофон", "Завершить"), notification.actions.map { it.title.toString() })
    assertTrue(NativeCallSessionService.foregroundServiceActive)
    assertEquals("c1", NativeCallSessionService.activeCallId)

    // Update and stop calls must present this generation together with the owner.
    val gen = generation(promise)
    val args = { owner: String, muted: Boolean ->
      JSONArray().put("c1").put(owner).put(gen).put(JSONObject().put("title", "Анна").put("state", "active").put("microphoneMuted", muted))
    }
    // Same call and generation but another owner is answered as stale; the acquiring owner's
    // update is accepted.
    assertTrue(host.call("NativeCallSessionModule.updateActiveCallService", args("owner-b", true)).contains("\"state\":\"stale\""))
    assertTrue(host.call("NativeCallSessionModule.updateActiveCallService", args("owner-a", true)).contains("\"state\":\"updated\""))
    // The accepted update queued another service start; delivering it redraws the notification,
    // whose first action now offers to turn the microphone back on.
    deliver(service, nextServiceIntent()!!)
    assertEquals("Включить микрофон", shadowOf(service.get()).lastForegroundNotification.actions[0].title.toString())

    assertTrue(host.call("NativeCallSessionModule.stopActiveCallService", JSONArray().put("c1").put("owner-a").put(gen)).contains("\"ok\":true"))
    deliver(service, nextServiceIntent()!!)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertFalse(NativeCallSessionService.foregroundServiceActive)
    // The session is gone, so a new owner starts the call afresh with a higher generation.
    startCall("c1", "owner-c", JSONObject())
    // The released session is gone, so the fresh acquire's start intent carries gen + 1 in
    // extra_generation.
    assertEquals(gen + 1, nextServiceIntent()!!.getIntExtra("extra_generation", 0))
  }

  @Test
  fun aStopBeforePromotionRejectsTheWaitingStart() {
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    NativeCallForegroundEligibility.markEligibleUserAction("test")
    val pending = startCall("c5", "owner-a", JSONObject())
    // The generation is read from the queued start intent because the promise is still pending.
    val gen = nextServiceIntent()!!.getIntExtra("extra_generation", 0)
    val service = Robolectric.buildService(NativeCallSessionService::class.java).create()
    // The service gets a stop for c5 and its generation before it ever sees the start intent, so
    // it is never promoted and the waiting start is rejected with not_active.
    deliver(service, NativeCallSessionService.stopIntent(host.app, "c5", gen))
    assertTrue(result(pending), result(pending).contains("\"errorCode\":\"not_active\""))
  }

  private fun generation(promise: RecordingPromise): Int {
    result(promise)
    return (promise.value as com.facebook.react.bridge.ReadableMap).getInt("generation")
  }

  @Test
  fun startIsDeferredWithoutMicrophoneOrEligibilityAndRetriedOnlyAfterASignal() {
    expireForegroundEligibility()
    shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    val denied = result(startCall("c2", "owner-a", JSONObject()))
    assertTrue(denied, denied.contains("\"errorCode\":\"record_audio_denied\"") && denied.contains("\"state\":\"deferred\""))
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // Nothing changed that would signal a retry, so the recorded failure is reused.
    assertEquals(denied, result(startCall("c2", "owner-a", JSONObject())))
    assertNull(nextServiceIntent())

    NativeCallForegroundEligibility.markEligibleUserAction("test")
    // Eleven seconds is enough, as this test expects, for the marked user action to be too old
    // once the retry happens.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
    // The retry signal lets the next acquire try again; the user action is too old by now.
    val ineligible = result(startCall("c2", "owner-a", JSONObject()))
    assertTrue(ineligible, ineligible.contains("\"errorCode\":\"foreground_ineligible\""))
    assertNull(nextServiceIntent())
    // A blank owner is refused with not_active.
    assertTrue(result(startCall("c2", " ", JSONObject())).contains("\"errorCode\":\"not_active\""))
  }

  @Test
  fun serviceRejectsAStartWhoseEligibilityExpiredOrWhosePromotionThrows() {
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    NativeCallForegroundEligibility.markEligibleUserAction("test")
    val late = startCall("c3", "owner-a", JSONObject())
    val lateIntent = nextServiceIntent()!!
    // Eligibility runs out after the start was queued but before the service handles it, so the
    // service's own check rejects it with foreground_ineligible and stops itself.
    expireForegroundEligibility()
    val service = Robolectric.buildService(NativeCallSessionService::class.java).create()
    deliver(service, lateIntent)
    assertTrue(result(late).contains("\"errorCode\":\"foreground_ineligible\""))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)

    NativeCallForegroundEligibility.markEligibleUserAction("test")
    val failing = startCall("c4", "owner-a", JSONObject())
    val second = Robolectric.buildService(NativeCallSessionService::class.java).create()
    // The shadow makes startForeground throw; the start is rejected with promotion_failed and the
    // service is not left marked active.
    shadowOf(second.get()).setThrowInStartForeground(IllegalStateException("no"))
    deliver(second, nextServiceIntent()!!)
    assertTrue(result(failing).contains("\"errorCode\":\"promotion_failed\""))
    assertFalse(NativeCallSessionService.foregroundServiceActive)
  }
}
