/*
 * Robolectric tests for the incoming-invitation ledger, parsing of call push payloads, the
 * process-wide foreground-service eligibility, and reading a notification descriptor from a JS
 * map. The top-level expireForegroundEligibility resets the shared eligibility state before a test
 * depends on it. The ledger is backed by an in-memory map, so each test begins with every
 * generation mark at zero.
 */
package ru.talrilin.messenger.calling

import android.app.Activity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowSystemClock
import ru.talrilin.messenger.testing.Host
import java.time.Duration

/**
 * Eligibility is process-wide, while Robolectric restarts the clock and gives every test a new
 * application, never pausing the activities a test leaves resumed. This leaves no eligibility: the
 * last user action is made 11 s old and leftover activities are paused through the callback.
 */
fun expireForegroundEligibility() {
  // Recording an action first ensures a timestamp exists, and the 11 s advance then puts it past
  // the window, which expires after 10001 ms in the eligibility test.
  NativeCallForegroundEligibility.markEligibleUserAction("earlier")
  ShadowSystemClock.advanceBy(Duration.ofSeconds(11))
  // Reads the private resumedActivities field by reflection, so renaming that field breaks this
  // helper at run time.
  val field = NativeCallForegroundEligibility::class.java.getDeclaredField("resumedActivities").apply { isAccessible = true }
  val resumed = field.get(NativeCallForegroundEligibility) as MutableSet<*>
  // Copies the set under its own lock, then pauses each activity from the copy, so the loop never
  // walks the live set while onActivityPaused runs.
  synchronized(resumed) { resumed.toList() }.forEach { NativeCallForegroundEligibility.onActivityPaused(it as Activity) }
}

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class CallRulesTest {
  private class MemoryStorage : InvitationGenerationStorage {
    val values = mutableMapOf<String, Long>()
    /**
     * Unknown keys read as 0, so a fresh ledger treats every call as having no recorded
     * generation.
     */
    override fun read(key: String): Long = values[key] ?: 0L
    override fun write(key: String, value: Long) { values[key] = value }
  }

  @Test
  fun ledgerRefusesOlderAndResolvedInvitationsAndOnlyRaisesItsMarks() {
    val ledger = IncomingInvitationLedger(MemoryStorage())
    assertTrue(ledger.rememberIncoming("u:call:a", 2))
    // Repeating generation 2 is accepted, and an older generation (1) is refused.
    assertTrue(ledger.rememberIncoming("u:call:a", 2))
    assertFalse(ledger.rememberIncoming("u:call:a", 1))
    // A resolve older than the newest invitation is recorded but does not dismiss it.
    var dismissed = 0
    // The resolve (1) is older than the newest invitation (2), so it returns false and the dismiss
    // callback does not run.
    assertFalse(ledger.resolve("u:call:a", 1) { dismissed++ })
    assertTrue(ledger.resolve("u:call:a", 3) { dismissed++ })
    assertEquals(1, dismissed)
    ledger.resolve("u:call:a", 1)
    // The later resolve with 1 did not lower the mark: generation 3 still counts as resolved.
    assertTrue(ledger.isResolved("u:call:a", 3))
    assertFalse(ledger.rememberIncoming("u:call:a", 0))
    // Generation 0 is refused and generation 4, newer than the resolved 3, is accepted.
    assertTrue(ledger.rememberIncoming("u:call:a", 4))
    assertTrue(IncomingInvitationLedger.mayDismissIncoming(null))
    assertFalse(IncomingInvitationLedger.mayDismissIncoming("active"))
  }

  @Test
  fun pushPayloadParsingPicksIdsStatusKindAndCaller() {
    // Whitespace-only ids count as missing, so the payload is null.
    assertNull(IncomingCallPushPayload.fromData(mapOf("call_id" to " ", "callId" to "")))
    // conference_session_id wins over call_id. It is trimmed and prefixed with conference:, and a
    // resolved type maps to RESOLVE_INVITATION.
    val conference = IncomingCallPushPayload.fromData(mapOf("conference_session_id" to " s1 ", "call_id" to "c1", "type" to "conference.invite.resolved", "status" to "ended"))!!
    assertEquals("conference:s1", conference.callId)
    assertEquals(IncomingCallLifecycleAction.RESOLVE_INVITATION, conference.lifecycleAction())

    // The camelCase keys are accepted. The status comes from the type suffix and callType is
    // lowercased. A generation of -4 becomes 1, and a non-numeric server timestamp falls back to
    // sentTime.
    val call = IncomingCallPushPayload.fromData(
      mapOf("callId" to "c2", "type" to "call.cancelled", "callType" to "VIDEO", "display_name" to "Анна",
        "room_name" to "room", "invitation_generation" to "-4", "serverTimestampMs" to "x"), sentTime = 5_000)!!
    assertEquals("cancelled", call.status)
    assertEquals("video", call.kind)
    assertEquals("Анна", call.callerName)
    assertEquals(1L, call.invitationGeneration)
    assertEquals(5_000.0, call.serverTimestampMs, 0.0)
    assertEquals(IncomingCallLifecycleAction.TERMINATE, call.lifecycleAction())

    // With no status or type the status is ringing, kind screen becomes audio, and room_name fills
    // in for the missing display name.
    val ringing = IncomingCallPushPayload.fromData(mapOf("call_id" to "c3", "kind" to "screen", "room_name" to "Комната", "recipient_state" to "joined"))!!
    assertEquals("ringing", ringing.status)
    assertEquals("audio", ringing.kind)
    assertEquals("Комната", ringing.callerName)
    assertEquals(IncomingCallLifecycleAction.RESOLVE_INVITATION, ringing.lifecycleAction())
    assertEquals(IncomingCallLifecycleAction.NONE, ringing.copy(recipientState = "").lifecycleAction())

    // Only non-terminal pushes older than two minutes are ignored.
    val now = 1_000_000L
    // 150000 ms old is past the 120000 ms limit, so a ringing push is ignored; a terminal status
    // or a future timestamp is not.
    val old = ringing.copy(serverTimestampMs = (now - 150_000).toDouble())
    assertTrue(NotificationCallLifecycleBridge.shouldIgnoreIncomingPush(old, now))
    assertFalse(NotificationCallLifecycleBridge.shouldIgnoreIncomingPush(old.copy(status = "missed"), now))
    assertFalse(NotificationCallLifecycleBridge.shouldIgnoreIncomingPush(old.copy(serverTimestampMs = now + 5.0), now))
  }

  @Test
  fun foregroundEligibilityComesFromAResumedActivityOrARecentUserAction() {
    Host().start()
    // get() creates the activity without resuming it, so only the explicit callbacks below resume
    // or pause it.
    val activity = Robolectric.buildActivity(Activity::class.java).get()
    expireForegroundEligibility()
    assertFalse(NativeCallForegroundEligibility.canStartMicrophoneForegroundService())
    assertEquals("none", NativeCallForegroundEligibility.eligibilitySource())
    val signals = mutableListOf<Long>()
    val listener: (Long) -> Unit = { signals += it }
    NativeCallForegroundEligibility.addRetrySignalListener(listener)

    // The source is trimmed. A notification action enables the microphone service but not the
    // camera service type.
    NativeCallForegroundEligibility.markEligibleUserAction(" android_notification ")
    assertTrue(NativeCallForegroundEligibility.canStartMicrophoneForegroundService())
    assertFalse(NativeCallForegroundEligibility.canAddCameraForegroundServiceType())
    assertEquals("android_notification", NativeCallForegroundEligibility.eligibilitySource())
    // 10001 ms is just past the 10 s window for a user action.
    ShadowSystemClock.advanceBy(Duration.ofMillis(10_001))
    assertFalse(NativeCallForegroundEligibility.canStartMicrophoneForegroundService())

    // A resumed activity counts until it pauses; resuming it twice signals once.
    NativeCallForegroundEligibility.onActivityResumed(activity)
    NativeCallForegroundEligibility.onActivityResumed(activity)
    assertTrue(NativeCallForegroundEligibility.canAddCameraForegroundServiceType())
    assertEquals("resumed_activity", NativeCallForegroundEligibility.eligibilitySource())
    NativeCallForegroundEligibility.onActivityPaused(activity)
    assertFalse(NativeCallForegroundEligibility.canStartMicrophoneForegroundService())
    NativeCallForegroundEligibility.removeRetrySignalListener(listener)
    // The listener saw two signals in all, and the last one carries the current
    // retrySignalVersion.
    assertEquals(2, signals.size)
    assertEquals(NativeCallForegroundEligibility.retrySignalVersion(), signals.last())
  }

  @Test
  fun descriptorFromJsPrefersSnakeCaseCallIdAndTruncatesTheGeneration() {
    // Host.map turns the JSONObject into the ReadableMap that fromReadableMap takes.
    val descriptor = CallNotificationDescriptor.fromReadableMap(Host.map(org.json.JSONObject()
      .put("id", " call:active:a ").put("title", "Анна").put("categoryIdentifier", "call_active")
      .put("sticky", true).put("sound", false)
      .put("data", org.json.JSONObject().put("call_id", "a").put("callId", "b").put("invitation_generation", 3.7))))!!
    assertEquals("call:active:a", descriptor.id)
    assertEquals("a", descriptor.callId)
    // The id is trimmed, call_id is preferred over callId, 3.7 is truncated to 3, and a missing
    // body reads as an empty string.
    assertEquals(3L, descriptor.invitationGeneration)
    assertEquals("", descriptor.body)
  }
}
