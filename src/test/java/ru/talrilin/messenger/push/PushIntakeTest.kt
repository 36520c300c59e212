/*
 * Drives push intake end to end on Robolectric, and each test checks a different output. Payloads
 * go in through the Host harness or the HMS service. The tests then read posted notifications,
 * recorded tokens, WorkManager unique work and IncomingCallPush events. A local ApiServer seeded
 * from the sample state answers the call checks. Call tests sign in first so that pushes can be
 * matched against the signed-in user, and workState then waits for the validation work to finish
 * before events or the invitation store are inspected.
 */
package ru.talrilin.messenger.push

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import backend.ApiServer
import com.huawei.hms.push.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.talrilin.messenger.calling.IncomingInvitationStore
import ru.talrilin.messenger.testing.Host
import java.io.File

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class PushIntakeTest {
  private lateinit var host: Host
  private lateinit var server: ApiServer

  @Before
  fun start() {
    // The server is started with port 0, and its real address is read back through baseUrl in
    // signIn.
    server = ApiServer.start(0, File("stubs/backend/sample-state.json").readText())
    host = Host().start()
    // WorkManager runs work only in the app's default process, which it cannot name under Robolectric.
    WorkManagerImpl.setDelegate(WorkManagerImpl(host.app, Configuration.Builder().setDefaultProcessName(host.app.packageName).build()))
    // Granted before any push, because the assertions below read what was posted through the
    // shadow NotificationManager.
    shadowOf(host.app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
  }

  @After
  fun stop() = server.stop()

  private fun notifications() =
      shadowOf(host.app.getSystemService(NotificationManager::class.java)).activeNotifications.toList()

  private fun signIn() {
    // Sets the base URL first, then a session for u-alice with its tokens; the call tests address
    // their invitations to u-alice.
    host.call("NativeCallSessionModule.syncApiBaseUrl", JSONArray(listOf(server.baseUrl())))
    host.call("NativeCallSessionModule.syncSession", JSONArray().put(JSONObject(
        """{"accessToken":"alice-access-1","refreshToken":"alice-refresh-1","user":{"id":"u-alice"}}""")))
  }

  /** Runs the queued work as Android would once a validated network comes up. */
  private fun workState(name: String): WorkInfo.State? {
    val connectivity = host.app.getSystemService(ConnectivityManager::class.java)!!
    // The capability set holds internet, not-restricted, trusted, not-VPN and validated, and every
    // registered network callback is told of it again on each poll.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN,
        NET_CAPABILITY_VALIDATED).forEach { shadowOf(capabilities).addCapability(it) }
    // Keeps the last state seen, so a timeout returns whatever state the work had reached, or null
    // if no unique work of that name exists.
    var state: WorkInfo.State? = null
    host.await(10_000) {
      shadowOf(connectivity).networkCallbacks.forEach {
        it.onCapabilitiesChanged(connectivity.activeNetwork!!, capabilities)
      }
      state = WorkManager.getInstance(host.app).getWorkInfosForUniqueWork(name).get().firstOrNull()?.state
      state?.isFinished == true
    }
    return state
  }

  @Test
  fun ordinaryFcmPushNotifiesOnceAndBadgeSyncClearsIt() {
    host.push(JSONObject("""{"title":"Аня","body":"Привет","message_id":"m1","push_event_id":"e1","url":"talrilin://chat/1"}"""))
    // The same event id under another message id is a duplicate.
    host.push(JSONObject("""{"title":"Аня","body":"Ещё","message_id":"m2","push_event_id":"e1"}"""))
    val shown = notifications()
    // Notifications are tagged by message id, so a single tag m1 shows the second push with event
    // e1 was dropped.
    assertEquals(listOf("m1"), shown.map { it.tag })
    val notification = shown.single().notification
    assertEquals("messages", notification.channelId)
    assertEquals("Привет", notification.extras.getString("android.text"))
    // The push's url becomes the data of the notification's content intent.
    assertEquals("talrilin://chat/1", shadowOf(notification.contentIntent).savedIntent.dataString)

    // A badge sync with count "0" removes every shown notification, including the one tagged m1.
    host.push(JSONObject("""{"type":"badge.sync","badge_count":"0","push_event_id":"e2"}"""))
    assertTrue(notifications().isEmpty())
  }

  @Test
  fun hmsServiceNotifiesAndRecordsItsToken() {
    val service = Robolectric.buildService(TalrilinHmsMessageService::class.java).create().get()
    // The RemoteMessage data map is read like a push payload; its title lands in the android.title
    // extra.
    service.onMessageReceived(RemoteMessage(mapOf("title" to "Из HMS", "message_id" to "h1"), System.currentTimeMillis()))
    assertEquals("Из HMS", notifications().single { it.tag == "h1" }.notification.extras.getString("android.title"))

    // The surrounding spaces are trimmed before the token is held as pending under the "hms" key.
    service.onNewToken(" hms-token ")
    assertEquals("resolve: {\"hms\":\"hms-token\"}", host.call("PushProviderModule.consumePendingTokens"))
  }

  @Test
  fun callInviteIsPresentedOnlyAfterTheServerConfirmsIt() {
    signIn()
    host.push(JSONObject("""{"type":"call.invite","call_id":"call-1","recipient_user_id":"u-alice","invitation_generation":"1","caller_name":"Борис"}"""))
    // Unique work is named incoming:<recipient>:<call id>:<generation>, so this name identifies
    // the call-1 validation.
    assertEquals(WorkInfo.State.SUCCEEDED, workState("incoming:u-alice:call-1:1"))
    val pushed = host.context.eventsNamed("IncomingCallPush").map { Host.json(it) }
    // Exactly one event is raised, and it carries call-1.
    assertTrue(pushed.toString(), pushed.single().contains("\"callId\":\"call-1\""))

    // The server reports call-2 as joined by this user, so the invitation resolves and nothing rings.
    host.push(JSONObject("""{"type":"call.invite","call_id":"call-2","recipient_user_id":"u-alice","invitation_generation":"1"}"""))
    assertEquals(WorkInfo.State.SUCCEEDED, workState("incoming:u-alice:call-2:1"))
    // The count stays at one because call-2 resolved instead of ringing.
    assertEquals(1, host.context.eventsNamed("IncomingCallPush").size)
    assertTrue(IncomingInvitationStore.isResolved(host.app, "u-alice", "call-2", 1))
  }

  @Test
  fun callPushesForAnotherUserOrPastTheirDeadlineQueueNoWork() {
    signIn()
    // The recipient u-boris is not the signed-in user.
    host.push(JSONObject("""{"type":"call.invite","call_id":"call-1","recipient_user_id":"u-boris"}"""))
    // A deadline of 1000 ms since the epoch has long passed.
    host.push(JSONObject("""{"type":"call.invite","call_id":"call-3","recipient_user_id":"u-alice","invitation_deadline_ms":"1000"}"""))
    val work = WorkManager.getInstance(host.app)
    assertTrue(work.getWorkInfosForUniqueWork("incoming:u-boris:call-1:1").get().isEmpty())
    assertTrue(work.getWorkInfosForUniqueWork("incoming:u-alice:call-3:1").get().isEmpty())
    assertTrue(host.context.eventsNamed("IncomingCallPush").isEmpty())
  }
}
