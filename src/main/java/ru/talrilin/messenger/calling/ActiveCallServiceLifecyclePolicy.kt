/*
 * Holds pure decision rules for the active-call foreground service, judged against an
 * ActiveCallServiceSnapshot. Incoming call ids and owner tokens are trimmed; snapshot values are
 * compared as stored. A generation number separates one start attempt from the next, so late
 * confirmations and commands from an earlier attempt are rejected.
 */
package ru.talrilin.messenger.calling

internal object ActiveCallServiceLifecyclePolicy {
  /**
   * Example: a snapshot callId "c1" in FOREGROUND coalesces a request for " c1 ", because only the
   * argument is trimmed.
   */
  fun shouldCoalesceAcquire(snapshot: ActiveCallServiceSnapshot, callId: String): Boolean =
    snapshot.callId == callId.trim() &&
      (snapshot.phase == ActiveCallServicePhase.STARTING || snapshot.phase == ActiveCallServicePhase.FOREGROUND)

  fun acceptsPromotionConfirmation(snapshot: ActiveCallServiceSnapshot, callId: String, generation: Int): Boolean =
    snapshot.phase == ActiveCallServicePhase.STARTING &&
      snapshot.callId == callId.trim() &&
      snapshot.generation == generation

  /**
   * An IDLE service or a blank active callId never counts as something to replace.
   */
  fun shouldReplaceCall(snapshot: ActiveCallServiceSnapshot, callId: String): Boolean =
    snapshot.phase != ActiveCallServicePhase.IDLE &&
      snapshot.callId.isNotBlank() &&
      snapshot.callId != callId.trim()

  // A blank callId stops whatever call is active.
  fun acceptsTerminalStop(snapshot: ActiveCallServiceSnapshot, callId: String): Boolean =
    snapshot.callId.isNotBlank() &&
      (callId.isBlank() || snapshot.callId == callId.trim())

  /**
   * The name check catches ForegroundServiceStartNotAllowedException without referencing that
   * class directly; any other exception maps to promotion_failed.
   */
  fun classifyStartupError(error: Exception): String =
    if (error is SecurityException ||
      error.javaClass.simpleName == "ForegroundServiceStartNotAllowedException"
    ) "foreground_ineligible" else "promotion_failed"

  fun acceptsOwnerCommand(
    snapshot: ActiveCallServiceSnapshot,
    callId: String,
    generation: Int,
    ownerToken: String,
  ): Boolean =
    snapshot.callId == callId.trim() &&
      snapshot.generation == generation &&
      snapshot.owners.contains(ownerToken.trim())

  /**
   * STARTING stays put because promotion is still pending; IDLE and STOPPING come back unchanged.
   */
  fun phaseAfterLastOwnerReleased(phase: ActiveCallServicePhase): ActiveCallServicePhase =
    when (phase) {
      ActiveCallServicePhase.STARTING -> ActiveCallServicePhase.STARTING
      ActiveCallServicePhase.FOREGROUND -> ActiveCallServicePhase.STOPPING
      ActiveCallServicePhase.DEFERRED,
      ActiveCallServicePhase.FAILED -> ActiveCallServicePhase.IDLE
      else -> phase
    }

  /**
   * With zero owners left, the result is STOPPING even when no cancellation was requested.
   */
  fun phaseAfterPromotion(ownerCount: Int, cancelAfterPromotion: Boolean): ActiveCallServicePhase =
    if (ownerCount == 0 || cancelAfterPromotion) ActiveCallServicePhase.STOPPING else ActiveCallServicePhase.FOREGROUND

  fun shouldReuseFailure(snapshot: ActiveCallServiceSnapshot, ownerToken: String): Boolean =
    (snapshot.phase == ActiveCallServicePhase.DEFERRED || snapshot.phase == ActiveCallServicePhase.FAILED) &&
      snapshot.owners.contains(ownerToken.trim())

  /**
   * A change in the retry signal version since the failure was recorded forces a fresh attempt
   * instead of reusing that failure.
   */
  fun shouldReuseFailure(
    snapshot: ActiveCallServiceSnapshot,
    ownerToken: String,
    recordedRetrySignalVersion: Long,
    currentRetrySignalVersion: Long,
  ): Boolean =
    shouldReuseFailure(snapshot, ownerToken) &&
      recordedRetrySignalVersion == currentRetrySignalVersion

  // Under the lock, the service is cancelled only when preparation yields a result.
  fun <T> runCancellationBeforeReplacement(
    lock: Any,
    prepareCancellation: () -> T?,
    cancelService: () -> Unit,
  ): T? =
    synchronized(lock) {
      // prepareCancellation and cancelService run inside one synchronized block, so nothing else
      // holding the same lock can run between them.
      val prepared = prepareCancellation() ?: return@synchronized null
      cancelService()
      prepared
    }

  fun shouldTearDownAfterScopedStop(stopAccepted: Boolean): Boolean = stopAccepted
}
