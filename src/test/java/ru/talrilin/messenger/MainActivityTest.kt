/*
 * Drives MainActivity with intents built as JSON through Host. It checks the window setup, the
 * redaction of auth callback links in the log, and how call action extras reach JS as
 * CallNotificationAction events or are kept for consumePendingAnsweredCallId. The shared Host
 * field is started inside each test.
 */
package ru.talrilin.messenger

import android.telecom.DisconnectCause
import android.view.WindowManager
import android.graphics.drawable.ColorDrawable
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowLog
import ru.talrilin.messenger.calling.TelecomCallRegistry
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class MainActivityTest {
  private val host = Host()

  /**
   * Builds intent JSON whose extras carry the call action, call id and source.
   */
  private fun callAction(action: String, callId: String, source: String) = JSONObject()
      .put("extras", JSONObject().put("call_action", action).put("call_id", callId).put("call_action_source", source))

  /**
   * Events are rendered to JSON and matched on the callId field text, so only actions for the
   * given call are counted.
   */
  private fun actionsFor(callId: String) =
      host.context.eventsNamed("CallNotificationAction").map { Host.json(it) }.filter { "\"callId\":\"$callId\"" in it }

  @Test
  fun startsEdgeToEdgeAndKeepsAuthCallbacksOutOfTheLog() {
    host.start().activity(JSONObject().put("action", "android.intent.action.VIEW")
        .put("data", "talrilin://auth/callback?code=secret-code"))
    val window = host.activity!!.get().window
    // Expects an opaque white decor background and the short-edges cutout mode.
    assertEquals(0xFFFFFFFF.toInt(), (window.decorView.background as ColorDrawable).color)
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, window.attributes.layoutInDisplayCutoutMode)
    val log = ShadowLog.getLogsForTag("TalrilinMainActivity").joinToString { it.msg }
    // The log keeps the scheme and host but replaces the rest of the link, so the code query value
    // must not appear.
    assertTrue(log, "data=talrilin://auth/<redacted>" in log)
    assertFalse(log, "secret-code" in log)
  }

  @Test
  fun answerFromTheTelecomScreenIsPublishedAndKeptForResume() {
    host.start().activity(callAction("answer_call", "c-answer", "android_telecom_activity"))
    assertEquals(1, actionsFor("c-answer").size)
    // An answer from android_telecom_activity is both published and kept, so JS can read the call
    // id afterwards.
    assertEquals("resolve: \"c-answer\"", host.call("CallNotificationModule.consumePendingAnsweredCallId"))

    // A new intent to the running activity goes the same way; other sources are not kept for resume.
    host.activity(callAction("decline_call", "c-answer", "android_notification_action"))
    assertEquals(2, actionsFor("c-answer").size)
    // The second action is published, raising the count to 2, but it is not kept, so consuming
    // returns null.
    assertEquals("resolve: null", host.call("CallNotificationModule.consumePendingAnsweredCallId"))
  }

  @Test
  fun notificationTapsForARecentlyClearedCallAreIgnored() {
    host.start()
    // Clearing the call first marks c-cleared as recently cleared in TelecomCallRegistry.
    TelecomCallRegistry.clearCall(host.app, "c-cleared", DisconnectCause.LOCAL)
    host.activity(callAction("open_call", "c-cleared", "android_notification"))
    assertTrue(actionsFor("c-cleared").isEmpty())
    // The same action from the app itself still goes through.
    host.activity(callAction("open_call", "c-cleared", "js"))
    // Source js passes the recently-cleared filter that dropped the android_notification tap.
    assertEquals(1, actionsFor("c-cleared").size)
  }
}
