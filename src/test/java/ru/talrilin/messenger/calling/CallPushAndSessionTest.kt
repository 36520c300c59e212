/*
 * Checks the session JSON stored by MobileSecureSessionModule and how it ties into call handling.
 * The user id in the session becomes IncomingInvitationStore's current user. Clearing the session
 * also drops the resolved invitations. An FCM call push for the signed-in user reaches JS as an
 * IncomingCallPush event and marks that invitation resolved. Results come back as promise text
 * through Host.
 */
package ru.talrilin.messenger.calling

import androidx.work.Configuration
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallPushAndSessionTest {
  private lateinit var host: Host

  @Before
  fun start() {
    host = Host().start()
  }

  private fun session(method: String, vararg args: Any?) = host.call("MobileSecureSessionModule.$method", JSONArray(args.toList()))

  /**
   * A minimal incoming call descriptor, wrapped in a JSON array as the single argument for
   * presentCallNotification.
   */
  private fun incoming(callId: String) = JSONArray().put(JSONObject()
    .put("id", "call:incoming:$callId").put("title", "Анна").put("categoryIdentifier", "call_incoming")
    .put("sticky", true).put("sound", true).put("data", JSONObject().put("call_id", callId)))

  @Test
  fun sessionJsonIsStoredReadAndClearedWithTheInvitationLedger() {
    assertEquals("resolve: true", session("setSessionJson", "{\"user\":{\"id\":\"u1\"}}"))
    // getSessionJson returns the same string, shown here JSON-escaped inside the resolve text.
    assertEquals("resolve: \"{\\\"user\\\":{\\\"id\\\":\\\"u1\\\"}}\"", session("getSessionJson"))
    assertEquals("u1", IncomingInvitationStore.currentUserId(host.app))
    host.call("CallNotificationModule.resolveIncomingInvitation", JSONArray().put(JSONObject().put("call_id", "c1")))
    // An empty identifier means the resolved invitation was not presented.
    assertEquals("resolve: \"\"", host.call("CallNotificationModule.presentCallNotification", incoming("c1")))

    assertEquals("resolve: true", session("clearSession"))
    assertEquals("resolve: null", session("getSessionJson"))
    // The resolutions went with the session, so the invitation may ring again.
    assertEquals("resolve: \"call:incoming:c1\"", host.call("CallNotificationModule.presentCallNotification", incoming("c1")))
  }

  @Test
  fun fcmCallPushesReachJsForTheSignedInUser() {
    // Robolectric runs no androidx.startup provider; call pushes cancel their validation work.
    if (!WorkManager.isInitialized()) WorkManager.initialize(host.app, Configuration.Builder().build())
    session("setSessionJson", "{\"user\":{\"id\":\"u1\"}}")
    // A call.ended push for c2; the event is expected to carry the call id, status ended, and u1
    // from the stored session as the recipient.
    host.push(JSONObject().put("type", "call.ended").put("call_id", "c2"))
    val event = host.context.eventsNamed("IncomingCallPush").single().toString()
    assertTrue(event, event.contains("callId=c2") && event.contains("status=ended") && event.contains("recipientUserId=u1"))
    // The ended call's invitation counts as resolved.
    assertEquals("resolve: \"\"", host.call("CallNotificationModule.presentCallNotification", incoming("c2")))
  }
}
