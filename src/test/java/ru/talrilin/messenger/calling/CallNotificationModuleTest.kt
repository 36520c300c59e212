/*
 * Calls CallNotificationModule methods through Host and reads their effects from the shadow
 * notification manager and tone generator. It covers presenting, refusing, dismissing and clearing
 * incoming call notifications by invitation generation. It also covers the ledger of resolved
 * invitations with its per-user check, conference notifications, outgoing ringback gated by
 * generation and audio readiness, the one-time handover of the initial call action, and which
 * settings screens open. Each test drains CallActionStore, starts a fresh Host and resets
 * CallRingback, since their state outlives a single test.
 */
package ru.talrilin.messenger.calling

import android.app.Notification
import android.app.NotificationManager
import android.media.ToneGenerator
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowToneGenerator
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallNotificationModuleTest {
  private lateinit var host: Host
  private val manager get() = host.app.getSystemService(NotificationManager::class.java)!!

  @Before
  fun start() {
    CallActionStore.consume()
    host = Host().start()
    CallRingback.reset()
  }

  /**
   * Passes the arguments as a JSON array; Host returns the promise outcome as text, such as
   * resolve: true or reject: followed by code and message.
   */
  private fun call(method: String, vararg args: Any?) = host.call("CallNotificationModule.$method", JSONArray(args.toList()))

  /**
   * Builds an incoming call descriptor: id call:incoming:<callId>, the call category, sticky and
   * with sound, and the call id and invitation generation under data.
   */
  private fun incoming(callId: String, generation: Int, title: String = "Анна") = JSONObject()
    .put("id", "call:incoming:$callId").put("title", title).put("body", "Входящий аудиозвонок")
    .put("categoryIdentifier", "call_incoming").put("sticky", true).put("sound", true)
    .put("data", JSONObject().put("call_id", callId).put("invitation_generation", generation))

  /**
   * Notifications are looked up by the absolute hash code of the identifier string, which the
   * asserts expect to be the notification id.
   */
  private fun shown(identifier: String): Notification? =
    shadowOf(manager).getNotification(kotlin.math.abs(identifier.hashCode()))

  @Test
  fun incomingNotificationRingsWithActionsAndIsGatedDismissedAndCleared() {
    assertEquals("resolve: \"call:incoming:c1\"", call("presentCallNotification", incoming("c1", 2)))
    val notification = shown("call:incoming:c1")!!
    assertEquals("calls_v2", notification.channelId)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("calls_v2").importance)
    assertNotNull(notification.fullScreenIntent)
    // FLAG_INSISTENT repeats the sound until the notification is handled.
    assertTrue(notification.flags and Notification.FLAG_INSISTENT != 0)
    val intents = notification.actions.map { shadowOf(it.actionIntent).savedIntent }
    // The actions are decline then answer; the answer PendingIntent targets CallActionReceiver and
    // carries the generation as a long.
    assertEquals(listOf("decline_call", "answer_call"), intents.map { it.getStringExtra("call_action") })
    assertEquals(2L, intents[1].getLongExtra("invitation_generation", 0))
    assertEquals(CallActionReceiver::class.java.name, intents[1].component!!.className)

    // An older generation of the same invitation is refused and shows nothing.
    assertEquals("resolve: \"\"", call("presentCallNotification", incoming("c1", 1, "Старое")))
    // The title is still the first one, so the refused present left the shown notification
    // unchanged.
    assertEquals("Анна", shown("call:incoming:c1")!!.extras.getString(Notification.EXTRA_TITLE))
    // A blank title makes the descriptor incomplete, which rejects with ERR_CALL_NOTIFICATION even
    // though generation 3 is newer.
    assertEquals("reject: ERR_CALL_NOTIFICATION Call notification descriptor is incomplete",
      call("presentCallNotification", incoming("c1", 3, " ")))

    assertEquals("resolve: true", call("dismissCallNotification", "call:incoming:c1"))
    // Dismiss returns true only while something is shown; the second call finds nothing.
    assertEquals("resolve: false", call("dismissCallNotification", "call:incoming:c1"))

    call("presentCallNotification", incoming("c2", 1))
    // clearCall trims the id, so the padded c2 still removes the c2 notification.
    assertEquals("resolve: true", call("clearCall", " c2 "))
    assertNull(shown("call:incoming:c2"))
  }

  @Test
  fun resolvedInvitationsAreNotShownAgainAndOtherUsersAreRefused() {
    assertEquals("resolve: true", call("resolveIncomingInvitation", JSONObject().put("call_id", "c3").put("invitation_generation", 4)))
    // Resolving generation 4 blocks presenting that generation, yet generation 5 is shown.
    assertEquals("resolve: \"\"", call("presentCallNotification", incoming("c3", 4)))
    assertEquals("resolve: \"call:incoming:c3\"", call("presentCallNotification", incoming("c3", 5)))

    ConferenceNotificationManager.present(host.app, mapOf("conference_session_id" to "s1", "conference_id" to "k1", "title" to "Планёрка"))
    val conference = shown("conference:s1")!!
    assertEquals("Планёрка", conference.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("join_conference", shadowOf(conference.contentIntent).savedIntent.getStringExtra("call_action"))
    // Resolving by conference_session_id removes the conference:s1 notification.
    call("resolveIncomingInvitation", JSONObject().put("conference_session_id", "s1"))
    assertNull(shown("conference:s1"))

    host.call("MobileSecureSessionModule.setSessionJson", JSONArray().put("{\"user\":{\"id\":\"u1\"}}"))
    // With u1 signed in, resolving for recipient u2 is refused with false; the matching recipient
    // gets true.
    assertEquals("resolve: false", call("resolveIncomingInvitation", JSONObject().put("call_id", "c4").put("recipient_user_id", "u2")))
    assertEquals("resolve: true", call("resolveIncomingInvitation", JSONObject().put("call_id", "c4").put("recipient_user_id", "u1")))
  }

  @Test
  fun ringbackPlaysOnlyForTheLatestEnabledGenerationOnceAudioIsReady() {
    ShadowToneGenerator.reset()
    fun tones() = ShadowToneGenerator.getPlayedTones().size
    // Arguments are call id, generation as a double and enabled. Enabling alone plays nothing
    // until audio is marked ready for that call.
    call("setOutgoingRingback", "c5", 2.0, true)
    assertEquals(0, tones())
    call("setRingbackAudioReady", "c5", true)
    assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().single().type())
    // A stale generation neither stops nor restarts the tone.
    call("setOutgoingRingback", "c5", 1.0, false)
    call("setOutgoingRingback", "c5", 2.0, true)
    assertEquals(1, tones())
    // Generation 3 stops the tone and generation 4 starts it again, which adds a second played
    // tone.
    call("setOutgoingRingback", "c5", 3.0, false)
    call("setOutgoingRingback", "c5", 4.0, true)
    assertEquals(2, tones())
    // Clearing the call drops its audio readiness, so a later request stays silent.
    call("clearCall", "c5")
    call("setOutgoingRingback", "c5", 5.0, true)
    assertEquals(2, tones())
  }

  @Test
  fun initialCallActionIsHandedOverOnce() {
    host.activity(JSONObject().put("extras", JSONObject().put("call_action", "answer_call").put("call_id", "c6")
      .put("call_action_source", "android_telecom_activity")))
    // The first consume returns the action from the launch intent; the second returns null.
    assertTrue(call("consumeInitialCallAction").contains("\"action\":\"answer_call\""))
    assertEquals("resolve: null", call("consumeInitialCallAction"))
    host.activity!!.pause().stop().destroy()
  }

  @Test
  fun settingsScreensOpenOnlyWhereTheyExist() {
    assertEquals("resolve: true", call("openFullScreenIntentSettings"))
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(host.app).nextStartedActivity.action)
    // With the default manufacturer there is no lock screen settings target, so the call returns
    // false. Once the manufacturer is set, it opens a screen in the package checked below.
    assertEquals("resolve: false", call("openCallLockScreenSettings"))
    ShadowBuild.setManufacturer("Xiaomi")
    assertEquals("resolve: true", call("openCallLockScreenSettings"))
    assertEquals("com.miui.securitycenter", shadowOf(host.app).nextStartedActivity.`package`)
  }
}
