/*
 * Sends call action broadcasts to CallActionReceiver through Host and checks where each one lands.
 * The destinations are the pending media action for NativeCallSessionService,
 * CallNotificationAction events for JS, a MainActivity launch, the ringing notification and
 * CallNotificationModule's background action queue. CallActionStore state lives beyond one test,
 * so each test drains it before starting a fresh Host. Launches are read one at a time from the
 * shadow application's started-activity queue, so each nextActivity call sees only the launch
 * since the previous one.
 */
package ru.talrilin.messenger.calling

import android.content.Intent
import com.facebook.react.bridge.ReadableArray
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.testing.Host
import ru.talrilin.messenger.testing.RecordingPromise

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallActionReceiverTest {
  private lateinit var host: Host

  @Before
  fun start() {
    // A pending action left by an earlier test would be replayed to the new module.
    CallActionStore.consume()
    host = Host().start()
  }

  /**
   * The broadcast JSON names the receiver class. It writes call_action and call_id into the given
   * extras object, which is changed in place.
   */
  private fun tap(action: String, callId: String, extras: JSONObject = JSONObject()) =
    host.broadcast(JSONObject().put("class", CallActionReceiver::class.java.name)
      .put("extras", extras.put("call_action", action).put("call_id", callId)))

  private val module get() = host.module("CallNotificationModule") as CallNotificationModule

  private fun nextActivity(): Intent? = shadowOf(host.app).nextStartedActivity

  /**
   * Background calls need both the meta-data flag on the installed package and a stored session,
   * whose user id becomes the current user.
   */
  private fun backgroundCalls(userId: String) {
    shadowOf(host.app.packageManager).getInternalMutablePackageInfo(host.app.packageName)
      .applicationInfo!!.metaData.putBoolean("ru.talrilin.BACKGROUND_CALLS", true)
    host.call("MobileSecureSessionModule.setSessionJson", JSONArray().put("{\"user\":{\"id\":\"$userId\"}}"))
  }

  @Test
  fun hangupIsRecordedForTheServiceAndPublishedToJsWithoutOpeningTheApp() {
    tap("hangup_call", "c1")
    assertEquals("hangup_call", NativeCallSessionService.pendingMediaAction)
    val event = host.context.eventsNamed("CallNotificationAction").single().toString()
    assertTrue(event, event.contains("action=hangup_call") && event.contains("source=android_notification"))
    // A hangup starts no activity, yet the action is still stored in CallActionStore for call c1.
    assertNull(nextActivity())
    assertEquals("c1", CallActionStore.consume()!!.callId)
  }

  @Test
  fun answerOpensTheAppUnlessTelecomAnsweredItAndDismissesTheRinging() {
    CallNotificationManager.present(host.app, CallNotificationDescriptor.fromIncomingPush(IncomingCallPushPayload("c2")))
    // The received-at time is sent as a typed long, an object with a long key, and must reach the
    // launch intent unchanged as 1234.
    tap("answer_call", "c2", JSONObject().put("call_action_received_at_ms", JSONObject().put("long", 1234L)))
    val launched = nextActivity()!!
    assertEquals(MainActivity::class.java.name, launched.component!!.className)
    assertEquals("answer_call", launched.getStringExtra("call_action"))
    assertEquals(1234L, launched.getLongExtra("call_action_received_at_ms", 0))
    assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    // Answering also allows the microphone foreground service and removes the ringing notification
    // presented above.
    assertTrue(NativeCallForegroundEligibility.canStartMicrophoneForegroundService())
    assertTrue(shadowOf(host.app.getSystemService(android.app.NotificationManager::class.java)).activeNotifications.isEmpty())

    // A decline with source android_telecom_system opens nothing, while the same decline from
    // android_telecom_unlock does open the app.
    tap("decline_call", "c2", JSONObject().put("call_action_source", "android_telecom_system"))
    assertNull(nextActivity())
    tap("decline_call", "c2", JSONObject().put("call_action_source", "android_telecom_unlock"))
    assertEquals("decline_call", nextActivity()!!.getStringExtra("call_action"))

    // A blank call id is dropped with no launch and no event. That leaves three events: the answer
    // and the two declines.
    tap("answer_call", " ")
    assertNull(nextActivity())
    assertEquals(3, host.context.eventsNamed("CallNotificationAction").size)
  }

  @Test
  fun backgroundModeQueuesActionsForTheCurrentUserOnly() {
    backgroundCalls("u1")
    // Only this tap is expected in the queue: c4 is for another user, and c5's receive time is
    // sixty seconds old, past the 45 s limit.
    tap("decline_call", "c3", JSONObject().put("recipient_user_id", "u1").put("invitation_generation", JSONObject().put("long", 2L)))
    tap("decline_call", "c4", JSONObject().put("recipient_user_id", "u2"))
    // An answer older than 45 s is stale.
    tap("answer_call", "c5", JSONObject().put("recipient_user_id", "u1")
      .put("call_action_received_at_ms", JSONObject().put("long", System.currentTimeMillis() - 60_000)))
    assertNull(nextActivity())
    // RecordingPromise captures the resolved value itself, so the result can be read as a
    // ReadableArray instead of as text.
    val pending = RecordingPromise().also { module.getPendingBackgroundCallActions(it) }.value as ReadableArray
    assertEquals(1, pending.size())
    val action = pending.getMap(0)!!
    assertEquals("decline_call", action.getString("action"))
    // The generation sent as long 2 comes back as the double 2.0 in the JS map.
    assertEquals(2.0, action.getDouble("invitationGeneration"), 0.0)
    host.call("CallNotificationModule.acknowledgeBackgroundCallAction", JSONArray().put(action.getString("actionId")))
    // Acknowledging by actionId removes the entry, leaving an empty queue.
    assertEquals("resolve: []", host.call("CallNotificationModule.getPendingBackgroundCallActions"))

    // open_call still goes the ordinary way and opens the app.
    tap("open_call", "c3")
    assertEquals("open_call", nextActivity()!!.getStringExtra("call_action"))
    // None of the background handling above is expected to flag a session refresh.
    assertFalse(host.call("CallNotificationModule.getBackgroundCallState").contains("\"sessionRefreshRequired\":true"))
  }
}
