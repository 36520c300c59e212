/*
 * Exercises the self-managed Telecom path under Robolectric. Incoming calls presented through
 * IncomingCallCoordinator become TalrilinTelecomConnection objects once ShadowTelecomManager
 * allows them, and outgoing calls once it allows their placement. Answers, declines, disconnects
 * and settled invitations arrive from the system, the notification, the incoming-call screen or
 * the unlock path. Each is checked against the connection's state and disconnect cause and against
 * the CallNotificationAction events sent to JS, which carry an action and a source.
 * TelecomCallRegistry keeps its entries for the whole process, so each test instance derives its
 * call ids from a nanoTime-based prefix.
 */
package ru.talrilin.messenger.calling

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.telecom.CallAudioState
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowTelecomManager
import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TelecomCallTest {
  private lateinit var host: Host
  private lateinit var telecom: ShadowTelecomManager
  // The registry lives as long as the process: every test uses its own call ids.
  private val id = "tc-" + System.nanoTime()

  @Before
  fun start() {
    host = Host().start()
    telecom = shadowOf(host.app.getSystemService(TelecomManager::class.java))
  }

  /** The incoming call as the push and relay paths hand it over, with Telecom's connection created. */
  private fun ring(callId: String = id, kind: String = "audio"): TalrilinTelecomConnection {
    // The returned key names the Telecom-backed incoming presentation of this call id.
    val key = IncomingCallCoordinator.presentIncoming(
      host.app, IncomingCallPushPayload(callId = callId, recipientUserId = "u1", kind = kind, callerName = "Анна Мария Петрова"))
    assertEquals("call:telecom:incoming:$callId", key)
    // allowIncomingCall has the shadow create the connection through the app's connection service,
    // and the cast expects the app's own connection class.
    return telecom.allowIncomingCall(telecom.lastIncomingCall) as TalrilinTelecomConnection
  }

  /**
   * Reduces each CallNotificationAction event of one call to action/source, so tests can compare
   * order and catch duplicates.
   */
  private fun actions(callId: String = id) = host.context.eventsNamed("CallNotificationAction")
    .map { it as JavaOnlyMap }.filter { it.getString("callId") == callId }
    .map { it.getString("action") + "/" + it.getString("source") }

  /**
   * Matches active notifications by the id the descriptor derives from the key
   * call:incoming:<callId> and the call id.
   */
  private fun incomingNotificationShown(callId: String = id) =
    host.app.getSystemService(NotificationManager::class.java)!!.activeNotifications
        .any { it.id == CallNotificationDescriptor("call:incoming:$callId", "", "", "", false, false, callId).notificationId() }

  /**
   * Runs everything queued on the main looper.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun incomingCallRingsInTelecomAndTheSystemAnswerReachesJs() {
    val connection = ring(kind = "video")
    assertEquals(Connection.STATE_RINGING, connection.state)
    assertEquals(VideoProfile.STATE_BIDIRECTIONAL, connection.videoState)
    assertEquals("Анна Мария Петрова", connection.callerDisplayName)
    // Both the connection and the phone account it rings through are self-managed, so the app
    // shows its own incoming UI.
    assertTrue(connection.connectionProperties and Connection.PROPERTY_SELF_MANAGED != 0)
    assertTrue(host.app.getSystemService(TelecomManager::class.java)!!
      .getPhoneAccount(telecom.lastIncomingCall.phoneAccount).hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED))
    // The incoming-call screen is started and the ringing notification posted beside it.
    val screen = shadowOf(host.app).nextStartedActivity
    assertEquals(TelecomIncomingCallActivity::class.java.name, screen.component?.className)
    assertEquals(id, screen.getStringExtra("talrilin_call_id"))
    assertTrue(incomingNotificationShown())
    // The padded id still finds the ringing call, so the lookup trims it.
    assertEquals("resolve: true", host.call("CallNotificationModule.hasIncomingTelecomCall", JSONArray(listOf(" $id "))))

    // onAnswer is Telecom's answer from system UI, and the event's source records that path as
    // android_telecom_system.
    connection.onAnswer()
    host.idle(0)
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    assertEquals(listOf("answer_call/android_telecom_system"), actions())
    // Once answered, the call no longer counts as incoming Telecom and its ringing notification is
    // gone.
    assertEquals("resolve: false", host.call("CallNotificationModule.hasIncomingTelecomCall", JSONArray(listOf(id))))
    assertFalse(incomingNotificationShown())
    // A duplicate push for the answered call creates no second Telecom call.
    assertEquals("call:telecom:active:$id", TelecomCallLifecycleBridge.showIncoming(host.app, IncomingCallPushPayload(id, "u1")))
    assertEquals(1, telecom.allIncomingCalls.count { it.extras.getString("talrilin_call_id") == id })
  }

  @Test
  fun notificationDeclineRejectsTheCallAndTheStaleTapIsIgnored() {
    val connection = ring()
    // Mimics the notification's decline button: the receiver class plus call_action and call_id
    // extras.
    val decline = JSONObject().put("class", CallActionReceiver::class.java.name)
      .put("extras", JSONObject().put("call_action", "decline_call").put("call_id", id))
    host.broadcast(decline)
    assertEquals(Connection.STATE_DISCONNECTED, connection.state)
    assertEquals(DisconnectCause.REJECTED, connection.disconnectCause.code)
    assertEquals(listOf("decline_call/android_notification"), actions())
    assertFalse(TelecomCallRegistry.hasTelecomCall(id))
    // The app opened by that tap must not publish the decline a second time.
    val opened = shadowOf(host.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, opened.component?.className)
    // Those same extras delivered to MainActivity must not add a second decline event.
    host.activity(decline.put("class", MainActivity::class.java.name))
    assertEquals(1, actions().size)
  }

  @Test
  fun incomingScreenShowsTheCallerAndAnswersIntoTheApp() {
    ring(kind = "video")
    // The screen is built from the intent the ring started, so it gets the call id extra from
    // there.
    val screen = Robolectric.buildActivity(TelecomIncomingCallActivity::class.java, shadowOf(host.app).nextStartedActivity).setup()
    val root = screen.get().window.decorView
    assertNotNull(find(root) { it is TextView && it.text == "Анна Мария Петрова" })
    // The call is video, so the visible subtitle uses the video wording.
    assertNotNull(find(root) { it is TextView && it.text == "Входящий видеозвонок" && it.isShown })

    // Tapping answer finishes the screen, makes the connection active and opens MainActivity with
    // answer_call from android_telecom_activity.
    find(root) { it.contentDescription == "Ответить" }!!.performClick()
    assertTrue(screen.get().isFinishing)
    assertEquals(Connection.STATE_ACTIVE, TelecomCallRegistry.connectionFor(id)!!.state)
    val app = shadowOf(host.app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, app.component?.className)
    assertEquals("answer_call", app.getStringExtra("call_action"))
    assertEquals("android_telecom_activity", app.getStringExtra("call_action_source"))
  }

  @Test
  fun lockedScreenAnswersOnlyAfterUnlockingAndDeclineEndsIt() {
    val keyguard = shadowOf(host.app.getSystemService(KeyguardManager::class.java))
    // Both the device and the keyguard report locked.
    keyguard.setIsDeviceLocked(true)
    keyguard.setKeyguardLocked(true)
    val connection = ring()
    val screen = Robolectric.buildActivity(TelecomIncomingCallActivity::class.java, shadowOf(host.app).nextStartedActivity).setup()
    val root = screen.get().window.decorView
    find(root) { it.contentDescription == "Ответить" }!!.performClick()
    // Answering on the locked screen leaves the call ringing and emits nothing yet.
    assertEquals(Connection.STATE_RINGING, connection.state)
    assertTrue(actions().isEmpty())
    keyguard.setIsDeviceLocked(false)
    keyguard.setKeyguardLocked(false)
    // Once both report unlocked, idling lets the held answer complete, tagged
    // android_telecom_unlock.
    host.idle(0)
    assertEquals(listOf("answer_call/android_telecom_unlock"), actions())
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    // The unlock source opens the app with the answer.
    assertEquals("android_telecom_unlock", shadowOf(host.app).nextStartedActivity.getStringExtra("call_action_source"))

    // A second call declined on the screen.
    val other = "$id-2"
    // A second id derived from the first keeps its events apart in actions(other).
    val second = ring(other)
    val secondScreen = Robolectric.buildActivity(TelecomIncomingCallActivity::class.java, shadowOf(host.app).nextStartedActivity).setup()
    find(secondScreen.get().window.decorView) { it.contentDescription == "Отклонить" }!!.performClick()
    assertEquals(DisconnectCause.REJECTED, second.disconnectCause.code)
    assertEquals(listOf("decline_call/android_telecom_activity"), actions(other))
  }

  @Test
  fun settledInvitationsEndOnlyRingingCallsAndTheScreenCloses() {
    val connection = ring()
    val screen = Robolectric.buildActivity(TelecomIncomingCallActivity::class.java, shadowOf(host.app).nextStartedActivity).setup()
    val answered = "$id-answered"
    val active = ring(answered)
    // This call is answered before the resolutions below, so it is the active case.
    TelecomCallRegistry.answer(host.app, answered, "android_telecom_system")

    // Answered on another device: the ringing call ends as answered elsewhere, the screen closes.
    TelecomCallRegistry.resolveIncoming(host.app, id, "joined")
    // Resolving the still-ringing call as joined ends it as ANSWERED_ELSEWHERE, finishes its
    // screen and marks the id recently cleared.
    idle()
    assertEquals(DisconnectCause.ANSWERED_ELSEWHERE, connection.disconnectCause.code)
    assertTrue(screen.get().isFinishing)
    assertTrue(TelecomCallRegistry.wasRecentlyCleared(id))
    // An answered call survives the resolution and the clearing of its incoming presentation.
    TelecomCallRegistry.resolveIncoming(host.app, answered, "declined")
    // Neither a declined resolution nor clearing its incoming presentation touches a call that is
    // already active.
    host.call("CallNotificationModule.clearIncomingCallPresentation", JSONArray(listOf(answered)))
    assertEquals(Connection.STATE_ACTIVE, active.state)
    // Telecom's disconnect of the active call hangs it up rather than declining it.
    active.onDisconnect()
    // Telecom's disconnect of an active call ends it with LOCAL and emits hangup_call after the
    // earlier answer_call.
    host.idle(0)
    assertEquals(DisconnectCause.LOCAL, active.disconnectCause.code)
    assertEquals(listOf("answer_call/android_telecom_system", "hangup_call/android_telecom_system"), actions(answered))

    val missed = "$id-missed"
    val ringing = ring(missed)
    // A ringing call resolved as missed is disconnected with MISSED.
    TelecomCallRegistry.resolveIncoming(host.app, missed, "missed")
    assertEquals(DisconnectCause.MISSED, ringing.disconnectCause.code)
  }

  @Test
  fun connectionServiceRefusesUnknownCallsAndClearsFailedOnes() {
    val service = Robolectric.setupService(TelecomConnectionService::class.java)
    val handle = PhoneAccountHandle(ComponentName(host.app, TelecomConnectionService::class.java), "talrilin_self_managed_calls")
    // Builds a request whose extras carry talrilin_call_id only when one is given.
    fun request(callId: String?) = ConnectionRequest(handle, null, Bundle().apply { callId?.let { putString("talrilin_call_id", it) } })
    // A blank id is refused with ERROR; an id the registry does not know is closed as
    // ANSWERED_ELSEWHERE when incoming and CANCELED when outgoing.
    assertEquals(DisconnectCause.ERROR, service.onCreateIncomingConnection(handle, request(" ")).disconnectCause.code)
    assertEquals(DisconnectCause.ANSWERED_ELSEWHERE, service.onCreateIncomingConnection(handle, request("$id-unknown")).disconnectCause.code)
    assertEquals(DisconnectCause.CANCELED, service.onCreateOutgoingConnection(handle, request("$id-unknown")).disconnectCause.code)

    IncomingCallCoordinator.presentIncoming(host.app, IncomingCallPushPayload(callId = id, recipientUserId = "u1"))
    assertTrue(TelecomCallRegistry.hasIncomingTelecomCall(id))
    // After Telecom reports that the incoming connection failed, the registry holds no state for
    // the call.
    service.onCreateIncomingConnectionFailed(handle, request(id))
    assertNull(TelecomCallRegistry.stateFor(id))
  }

  @Test
  fun outgoingCallIsPlacedOnceAndPromotedWhenItsConnectionArrives() {
    // The call is ensured twice, yet only one outgoing call with this id in its outgoing extras is
    // placed.
    TelecomCallRegistry.ensureOutgoingCall(host.app, id, "video", "Борис")
    TelecomCallRegistry.ensureOutgoingCall(host.app, id, "video", "Борис")
    val placed = telecom.allOutgoingCalls.filter {
      it.extras.getBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS)?.getString("talrilin_call_id") == id
    }
    assertEquals(1, placed.size)
    assertFalse(TelecomCallRegistry.hasIncomingTelecomCall(id))
    // Marked active before Telecom created the connection: promoted once it arrives.
    assertFalse(TelecomCallRegistry.markActive(host.app, id))
    // markActive returned false with no connection yet; the connection created afterwards starts
    // ACTIVE and carries the given name.
    val connection = telecom.allowOutgoingCall(placed.single()) as TalrilinTelecomConnection
    assertEquals("Борис", connection.callerDisplayName)
    assertEquals(Connection.STATE_ACTIVE, connection.state)
    // JS's active-call notification is backed by Telecom only for a call Telecom holds.
    fun active(callId: String) = host.call("CallNotificationModule.presentCallNotification", JSONArray().put(JSONObject()
      .put("id", "call:active:$callId").put("title", "Борис").put("body", "Идёт звонок").put("categoryIdentifier", "call_active")
      .put("sticky", true).put("sound", false).put("data", JSONObject().put("call_id", callId))))
    // A call Telecom holds gets the telecom active key; an id with no Telecom call gets the
    // inactive key.
    assertEquals("resolve: \"call:telecom:active:$id\"", active(id))
    assertEquals("resolve: \"call:telecom:inactive:$id-none\"", active("$id-none"))
  }

  @Test
  @Config(sdk = [33])
  fun audioRoutesBelowApi34ComeFromTheAudioStateAndReachTheScreen() {
    // SDK 33 is pinned, so routes are fed through the deprecated CallAudioState callback.
    val connection = ring()
    val screen = Robolectric.buildActivity(TelecomIncomingCallActivity::class.java, shadowOf(host.app).nextStartedActivity).setup()
    @Suppress("DEPRECATION")
    connection.onCallAudioStateChanged(CallAudioState(false, CallAudioState.ROUTE_SPEAKER,
      CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER or CallAudioState.ROUTE_BLUETOOTH))
    idle()
    assertEquals("speaker", connection.currentRoute)
    assertEquals("Громкая связь", connection.currentDeviceName)
    assertEquals(listOf("earpiece", "speaker", "bluetooth"), connection.availableRoutes())
    // The screen reflects the current route by selecting its speaker button; afterwards
    // selectRoute("car") still returns true.
    val speaker = find(screen.get().window.decorView) { it.contentDescription == "Динамик" }!!
    assertTrue(speaker.isSelected)
    // Unknown names fall back to the earpiece here.
    assertTrue(connection.selectRoute("car"))
  }

  /**
   * Depth-first search that returns the first matching view, the root included, or null.
   */
  private fun find(view: View, match: (View) -> Boolean): View? {
    if (match(view)) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
    return null
  }
}
