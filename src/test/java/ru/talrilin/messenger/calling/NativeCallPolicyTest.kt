/*
 * Plain JVM tests for call recovery, the execution policy and NativeScreenShareManager, with no
 * device or Android runtime. recover runs runNativeCallRecovery under runBlocking with a fixed
 * random value and a wait that records each delay instead of sleeping. It returns the final
 * outcome, the waits and the attempt numbers, so one call checks the whole backoff sequence.
 * Screen-share inputs go through setEnabled and the publish and stop callbacks, and each returns
 * the state it reports.
 */
package ru.talrilin.messenger.calling

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The session manager's rules that need no device: room recovery (plan, jittered delays, attempt loop), the
 * execution policy (call states, service notification text, screen-share status) and the screen-share guardrails.
 */
class NativeCallPolicyTest {
  private fun recover(started: Int, random: Double, outcome: (Int) -> CallRecoveryOutcome): Triple<CallRecoveryOutcome, List<Long>, List<Int>> {
    val waits = mutableListOf<Long>()
    val attempts = mutableListOf<Int>()
    val result = runBlocking {
      // Each wait only records its delay, so the loop runs without real sleeps.
      runNativeCallRecovery(started, random = { random }, wait = { waits += it }) { attempts += it; outcome(it) }
    }
    return Triple(result, waits, attempts)
  }

  @Test
  fun recoveryRetriesWithGrowingDelaysUntilTheAttemptsRunOut() {
    val (result, waits, attempts) = recover(0, 0.5) { CallRecoveryOutcome.RETRY }
    assertEquals(CallRecoveryOutcome.EXHAUSTED, result)
    // A random value of 0.5 gives no jitter, so the waits are 750 × attempt for attempts 1 to 4,
    // and the loop stops after four attempts.
    assertEquals(listOf(750L, 1500L, 2250L, 3000L), waits)
    assertEquals(listOf(1, 2, 3, 4), attempts)

    // Counting goes on from the attempts already made, and the first settled attempt ends the loop.
    val (resumed, resumedWaits, resumedAttempts) = recover(2, 0.0) { if (it == 3) CallRecoveryOutcome.RETRY else CallRecoveryOutcome.RECOVERED }
    assertEquals(CallRecoveryOutcome.RECOVERED, resumed)
    // Starting after 2 attempts with random 0.0, the waits are 2250 × 0.8 = 1800 and 3000 × 0.8 =
    // 2400. Attempt 3 retries and attempt 4 recovers.
    assertEquals(listOf(1800L, 2400L), resumedWaits)
    assertEquals(listOf(3, 4), resumedAttempts)
    assertEquals(CallRecoveryOutcome.TERMINAL, recover(0, 1.0) { CallRecoveryOutcome.TERMINAL }.first)
    // With all four attempts already used, no attempt runs, so the result is EXHAUSTED even though
    // the outcome would have recovered.
    assertEquals(Triple(CallRecoveryOutcome.EXHAUSTED, emptyList<Long>(), emptyList<Int>()), recover(4, 0.5) { CallRecoveryOutcome.RECOVERED })
  }

  @Test
  fun recoveryDelayJitterStaysWithinTwentyPercent() {
    // The factor is 0.8 + 0.4 × random, with random clamped to [0, 1]: 0.25 gives 0.9, 7 gives 1.2
    // and -3 gives 0.8. NaN or infinity means no jitter, and a negative base gives 0.
    assertEquals(900L, callRecoveryDelay(1000, 0.25))
    assertEquals(1200L, callRecoveryDelay(1000, 7.0))
    assertEquals(800L, callRecoveryDelay(1000, -3.0))
    assertEquals(1000L, callRecoveryDelay(1000, Double.NaN))
    assertEquals(1000L, callRecoveryDelay(1000, Double.POSITIVE_INFINITY))
    assertEquals(0L, callRecoveryDelay(-50, 0.5))
  }

  @Test
  fun reconnectPlanReportsTerminalBeforeExhaustedAndCapsTheDelay() {
    // A recoverable flag of false is terminal at any attempt, and the attempt number passes
    // through unchanged.
    val terminal = NativeCallExecutionPolicy.reconnectPlan(9, recoverable = false)
    assertEquals(listOf("terminal", "not_recoverable"), listOf(terminal.status, terminal.reason))
    assertEquals(9, terminal.attempt)
    // Attempt 4 under the default limit is exhausted, which matches the four attempts of the
    // recovery loop.
    assertEquals("exhausted", NativeCallExecutionPolicy.reconnectPlan(4, recoverable = true).status)
    val late = NativeCallExecutionPolicy.reconnectPlan(6, recoverable = true, maxAttempts = 10)
    // Attempt 6 of 10 schedules attempt 7; 750 × 7 = 5250 would exceed the cap, so the delay is
    // 3000.
    assertEquals(listOf("schedule", "7", "3000"), listOf(late.status, late.attempt.toString(), late.delayMs.toString()))
  }

  @Test
  fun phasesMapToCallStatesAndServiceNotifications() {
    assertEquals(
        listOf("active", "ringing", "ended", "reconnecting"),
        listOf("joined", "can_join", "idle", "reconnecting").map(NativeCallExecutionPolicy::nativeCallStateForPhase),
    )
    // A blank title falls back to the default title, the failed phase maps to the ending state and
    // body, and the muted flag is carried over.
    val failed = NativeCallExecutionPolicy.serviceUpdateForPhase("call-1", "  ", "failed", microphoneMuted = true)
    assertEquals(listOf("Звонок", "Завершаем звонок…", "ending"), listOf(failed.title, failed.body, failed.state))
    assertTrue(failed.microphoneMuted)
    assertEquals(
        listOf("Подключаем звонок…", "Восстанавливаем соединение…", "Звонок продолжается"),
        listOf("joining", "reconnecting", "joined").map { NativeCallExecutionPolicy.serviceUpdateForPhase("call-1", "Борис", it).body },
    )
  }

  @Test
  fun screenShareStatusFollowsErrorThenPublicationThenTransition() {
    fun status(desired: Boolean, published: Boolean, publishing: Boolean, error: String = "", supported: Boolean = true) =
        NativeCallExecutionPolicy.nativeScreenSharePublishingState(
            "call-1", desired, published, publishing, error, supported = supported).status
    // A non-blank error makes the status failed even while published; an error of only whitespace
    // is ignored.
    assertEquals("failed", status(true, true, false, error = " boom "))
    assertEquals("active", status(true, true, false, error = "   "))
    assertEquals("stopping", status(false, true, false))
    // A transition in progress shows as starting if sharing is wanted and stopping if not. An
    // unsupported platform reads as unavailable.
    assertEquals("starting", status(true, false, true))
    assertEquals("stopping", status(false, false, true))
    assertEquals("idle", status(false, false, false))
    assertEquals("unavailable", status(false, false, false, supported = false))

    // On SDK 33 the call id is trimmed, the status starts idle and updatedAtMs is passed through.
    val legacy = NativeCallExecutionPolicy.nativeScreenSharePublishingCapabilityForSdk(" call-1 ", 33, updatedAtMs = 5)
    assertEquals(listOf("call-1", "idle", "android_native_livekit_supported"), listOf(legacy.callId, legacy.status, legacy.reason))
    assertEquals(5L, legacy.updatedAtMs)
    val modern = NativeCallExecutionPolicy.nativeScreenSharePublishingCapabilityForSdk("call-1", 34)
    // SDK 34 reports a different reason, but sharing is still supported and can start.
    assertEquals("android_app_window_capture_unsupported", modern.reason)
    assertTrue(modern.supported && modern.canStart)
  }

  @Test
  fun screenShareStartChecksRoomThenExecutorThenPermission() {
    // Fixes the clock at 7 so the returned states do not depend on real time.
    val manager = NativeScreenShareManager(clockMs = { 7L })
    fun start(room: Boolean, executor: Boolean, permission: Boolean, callId: String = "call-1") =
        manager.setEnabled(NativeScreenShareExecutionInput(callId, true, room, false, permission, executor))
    // The checks go room, then executor, then permission, and only the first missing one is
    // reported.
    assertEquals("no_active_room", start(room = false, executor = false, permission = false).failureReason)
    assertEquals("native_executor_not_ready", start(room = true, executor = false, permission = false).failureReason)
    assertEquals("projection_permission_missing", start(room = true, executor = true, permission = false).failureReason)
    // A call id with surrounding spaces is trimmed and leads to a pending starting state.
    val ready = start(room = true, executor = true, permission = true, callId = " call-1 ")
    assertEquals(listOf("call-1", "starting"), listOf(ready.callId, ready.status))
    assertTrue(ready.pending && ready.supported && ready.error.isEmpty())
    // An executor that reports itself ready stands in for the input's flag.
    val injected = NativeScreenShareManager(executorReady = { true })
        .setEnabled(NativeScreenShareExecutionInput("call-1", true, true, projectionPermissionAvailable = true))
    assertEquals("starting", injected.status)
    // A blank call id counts as having no active room, even with every flag set.
    assertEquals("no_active_room", start(room = true, executor = true, permission = true, callId = "  ").failureReason)
  }

  @Test
  fun screenShareStopFinishesWithoutPublicationAndReportsFailures() {
    val manager = NativeScreenShareManager()
    assertEquals("idle", manager.setEnabled(NativeScreenShareExecutionInput("call-1", false, false)).status)
    // Stopping while a publication exists but there is no room fails with no_active_room; with a
    // room the status is stopping.
    val orphan = manager.setEnabled(NativeScreenShareExecutionInput("call-1", false, false, publicationPresent = true))
    assertEquals(listOf("failed", "no_active_room"), listOf(orphan.status, orphan.failureReason))
    assertEquals("stopping", manager.setEnabled(NativeScreenShareExecutionInput("call-1", false, true, publicationPresent = true)).status)

    // An exception with a blank message gets the default error text.
    val publish = manager.publishFailed("call-1", IllegalStateException(" "))
    assertEquals("Android native screen-share publishing failed.", publish.error)
    assertTrue(publish.supported)
    // The exception message becomes the error, and the publication is still reported as present.
    val stop = manager.stopFailed("call-1", true, IllegalStateException("busy"))
    assertEquals(listOf("failed", "busy", "stop_failed"), listOf(stop.status, stop.error, stop.failureReason))
    assertTrue(stop.publicationPresent)
    assertEquals("active", manager.published("call-1", true).status)
  }
}
