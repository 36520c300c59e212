/*
 * Tracks the single active call's foreground service through a state machine guarded by one lock,
 * and hands start, update and stop commands to NativeCallSessionService. acquire registers an
 * owner token and either returns at once or suspends on a CompletableDeferred until
 * promotionSucceeded, promotionFailed, serviceStopped, the confirmation timeout or a replacing
 * call completes it. update, release and terminate change the shared session only when the
 * lifecycle policy accepts the caller's call id, generation and owner. Every method decides under
 * the lock and sends intents or completes waiters only after leaving it.
 */
package ru.talrilin.messenger.calling

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

internal object ActiveCallForegroundServiceController {

    /**
     * Log tag; call ids reach log lines only through hashCallId.
     */
    private const val TAG = "TalrilinCallFgs"
    /**
     * How long a STARTING session may wait for promotionSucceeded before the timeout task marks it
     * FAILED with confirmation_timeout.
     */
    private const val CONFIRMATION_TIMEOUT_MS = 3_000L
    /**
     * Guards session and nextGeneration. It is also handed to the lifecycle policy for the
     * timeout's cancellation step.
     */
    private val lock = Any()
    /**
     * One daemon thread runs every confirmation timeout in turn and does not keep the process
     * alive on its own.
     */
    private val timeoutExecutor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "talrilin-call-fgs-timeout").apply { isDaemon = true }
    }
    /**
     * Counts up once per new session, including DEFERRED ones, so a reused call id still gets a
     * fresh generation. For example, a first acquire gets 1 and a retry after its failure gets 2.
     */
    private var nextGeneration = 0
    /**
     * At most one call session exists at a time; null means no call holds the service.
     */
    private var session: MutableSession? = null

    /**
     * Joins the caller to the current call's session or starts a new one. It suspends only when a
     * STARTING session exists or is created; every other outcome returns without waiting.
     */
    suspend fun acquire(
        context: Context,
        callId: String,
        ownerToken: String,
        metadata: ActiveCallServiceMetadata,
    ): ActiveCallServiceResult {
        val appContext = context.applicationContext
        val normalizedCallId = callId.trim()
        val normalizedOwner = ownerToken.trim()
        // Ids are trimmed first, so " abc " is treated as "abc", while an all-blank id or owner is
        // rejected with generation 0 before the lock is taken.
        if (normalizedCallId.isEmpty() || normalizedOwner.isEmpty()) {
            return rejected(normalizedCallId, 0, "not_active", "Call id and owner token are required")
        }

        // These locals carry the decisions made under the lock out to the side effects performed
        // after it.
        var replacedCallId = ""
        var existingIntent: Intent? = null
        var serviceIntent: Intent? = null
        var immediateResult: ActiveCallServiceResult? = null
        var waiter: CompletableDeferred<ActiveCallServiceResult>? = null
        synchronized(lock) {
            val current = session
            // Same call: the owner joins a STARTING or FOREGROUND session, gets the stored failure
            // of a DEFERRED or FAILED one, or is refused while STOPPING.
            if (current != null && current.callId == normalizedCallId) {
                when (current.phase) {
                    ActiveCallServicePhase.STARTING -> {
                        current.owners += normalizedOwner
                        current.metadata = metadata
                        // A second owner of a starting call shares the pending promotion and is
                        // completed together with the first.
                        waiter = CompletableDeferred<ActiveCallServiceResult>().also { current.waiters += it }
                    }
                    ActiveCallServicePhase.FOREGROUND -> {
                        current.owners += normalizedOwner
                        current.metadata = metadata
                        // An already-promoted service only receives fresh metadata through an
                        // update intent sent after the lock is released.
                        existingIntent = NativeCallSessionService.updateIntent(
                            appContext,
                            current.callId,
                            current.generation,
                            metadata,
                        )
                        immediateResult = success("foreground", current.callId, current.generation)
                    }
                    ActiveCallServicePhase.DEFERRED, ActiveCallServicePhase.FAILED -> {
                        // The stored failure is replayed only while the policy says the retry
                        // signal has not moved since the failure. Otherwise the session is dropped
                        // so the block below starts a new attempt.
                        if (ActiveCallServiceLifecyclePolicy.shouldReuseFailure(
                                current.snapshot(),
                                normalizedOwner,
                                current.retrySignalVersion,
                                NativeCallForegroundEligibility.retrySignalVersion(),
                            )
                        ) {
                            val state = if (current.phase == ActiveCallServicePhase.DEFERRED) {
                                "deferred"
                            } else {
                                "rejected"
                            }
                            immediateResult = ActiveCallServiceResult(
                                ok = false,
                                state = state,
                                callId = current.callId,
                                generation = current.generation,
                                errorCode = current.errorCode,
                                errorMessage = current.errorMessage,
                            )
                        } else {
                            session = null
                        }
                    }
                    ActiveCallServicePhase.STOPPING -> {
                        immediateResult = rejected(
                            current.callId,
                            current.generation,
                            "not_active",
                            "Foreground call service is stopping",
                        )
                    }
                    // An IDLE session for the same call is discarded so a fresh session can be
                    // created below.
                    ActiveCallServicePhase.IDLE -> session = null
                }
            } else if (current != null &&
                ActiveCallServiceLifecyclePolicy.shouldReplaceCall(current.snapshot(), normalizedCallId)
            ) {
                // Another call takes over the service: fail its waiters as stale.
                replacedCallId = current.callId
                // The replaced session's pending timeout is cancelled without interrupting it, so
                // it cannot fail the new session's state later.
                current.timeout?.cancel(false)
                current.waiters.forEach { deferred ->
                    deferred.complete(
                        ActiveCallServiceResult(
                            ok = false,
                            state = "stale",
                            callId = current.callId,
                            generation = current.generation,
                            errorCode = "not_active",
                            errorMessage = "Call was replaced",
                        ),
                    )
                }
                session = null
            }

            // Reached only when no session is left and no branch above produced a result or
            // waiter. A different call that the policy refuses to replace leaves session set,
            // falls through, and is answered by the promotion_failed return after the lock.
            if (session == null && immediateResult == null && waiter == null) {
                val preflight = preflight(appContext)
                // The local shadows the field, and the pre-increment advances the field itself.
                val nextGeneration = ++this.nextGeneration
                // A preflight failure creates a DEFERRED session holding the error code and
                // message, so later acquires and updates for the same call can replay them.
                if (preflight != null) {
                    session = MutableSession(
                        phase = ActiveCallServicePhase.DEFERRED,
                        callId = normalizedCallId,
                        generation = nextGeneration,
                        owners = mutableSetOf(normalizedOwner),
                        metadata = metadata,
                        startedAtElapsedMs = SystemClock.elapsedRealtime(),
                        waiters = mutableListOf(),
                        errorCode = preflight.first,
                        errorMessage = preflight.second,
                    )
                    immediateResult = ActiveCallServiceResult(
                        false,
                        "deferred",
                        normalizedCallId,
                        nextGeneration,
                        preflight.first,
                        preflight.second,
                    )
                    // Non-null here because it was assigned on the line above inside the same
                    // lock.
                    record("deferred", session!!)
                } else {
                    // The new STARTING session's only waiter is the caller's own deferred.
                    val deferred = CompletableDeferred<ActiveCallServiceResult>()
                    waiter = deferred
                    session = MutableSession(
                        phase = ActiveCallServicePhase.STARTING,
                        callId = normalizedCallId,
                        generation = nextGeneration,
                        owners = mutableSetOf(normalizedOwner),
                        metadata = metadata,
                        startedAtElapsedMs = SystemClock.elapsedRealtime(),
                        waiters = mutableListOf(deferred),
                    )
                    serviceIntent = NativeCallSessionService.startIntent(
                        appContext,
                        normalizedCallId,
                        nextGeneration,
                        metadata,
                    )
                    record("enqueue", session!!)
                }
            }
        }

        // Stopping the previous call's service and its notification happens outside the lock. The
        // notification tag follows "call:active:<id>", for example "call:active:c1".
        if (replacedCallId.isNotEmpty()) {
            appContext.stopService(Intent(appContext, NativeCallSessionService::class.java))
            CallNotificationManager.dismiss(appContext, "call:active:$replacedCallId")
            Log.i(
                TAG,
                "stage=replace previousCall=${hashCallId(replacedCallId)} nextCall=${hashCallId(normalizedCallId)}",
            )
        }

        // Failures to deliver the metadata update are swallowed; the caller still gets its
        // foreground result.
        existingIntent?.let { runCatching { appContext.startService(it) } }
        // Immediate results skip the waiter entirely, including the stored failures replayed for
        // DEFERRED and FAILED sessions.
        immediateResult?.let { return it }
        val currentWaiter =
            waiter ?: return rejected(
                callId = normalizedCallId,
                generation = 0,
                code = "promotion_failed",
                message = "Foreground service command was not created",
            )
        // The timeout is armed only after the start call returns normally. If the start throws,
        // promotionFailed completes the waiter with a rejection, so the await below returns at
        // once.
        serviceIntent?.let { intent ->
            try {
                ContextCompat.startForegroundService(appContext, intent)
                // The generation is read back from the intent's extra, defaulting to 0, rather
                // than taken from the local.
                scheduleTimeout(appContext, normalizedCallId, intent.getIntExtra(NativeCallSessionService.EXTRA_GENERATION, 0))
            } catch (error: Exception) {
                promotionFailed(
                    normalizedCallId,
                    intent.getIntExtra(NativeCallSessionService.EXTRA_GENERATION, 0),
                    classifyStartError(error),
                    error.message.orEmpty(),
                )
            }
        }
        // Suspends until promotion is confirmed or fails, the confirmation times out, the service
        // stops, or another call replaces this one.
        return currentWaiter.await()
    }

    /**
     * Applies new metadata for an accepted owner without sending a start. A STARTING session only
     * stores it; promotionSucceeded later returns the stored metadata to the service.
     */
    fun update(
        context: Context,
        callId: String,
        ownerToken: String,
        generation: Int,
        metadata: ActiveCallServiceMetadata,
    ): ActiveCallServiceResult {
        val appContext = context.applicationContext
        var updateIntent: Intent? = null
        val result: ActiveCallServiceResult
        synchronized(lock) {
            val active = session
            // The policy check takes the raw, untrimmed call id and owner token, together with the
            // generation the caller holds.
            result = if (active != null &&
                ActiveCallServiceLifecyclePolicy.acceptsOwnerCommand(active.snapshot(), callId, generation, ownerToken)
            ) {
                // Metadata is stored in every accepted phase, including DEFERRED and STOPPING,
                // even when the result is not a success.
                active.metadata = metadata
                when (active.phase) {
                    ActiveCallServicePhase.STARTING -> success(
                        state = "updated",
                        callId = active.callId,
                        generation = active.generation,
                    )
                    ActiveCallServicePhase.FOREGROUND -> {
                        updateIntent = NativeCallSessionService.updateIntent(
                            context = appContext,
                            callId = active.callId,
                            generation = active.generation,
                            metadata = metadata,
                        )
                        success("updated", active.callId, active.generation)
                    }
                    ActiveCallServicePhase.DEFERRED -> ActiveCallServiceResult(
                        ok = false,
                        state = "deferred",
                        callId = active.callId,
                        generation = active.generation,
                        errorCode = active.errorCode,
                        errorMessage = active.errorMessage,
                    )
                    else -> rejected(
                        callId = active.callId,
                        generation = active.generation,
                        code = "not_active",
                        message = "Foreground call service is not active",
                    )
                }
            } else {
                // The stale answer echoes the caller's trimmed call id and generation, not the
                // current session's.
                ActiveCallServiceResult(
                    ok = false,
                    state = "stale",
                    callId = callId.trim(),
                    generation = generation,
                    errorCode = "not_active",
                    errorMessage = "Stale foreground service owner",
                )
            }
        }
        // The update intent goes out after the lock. Delivery failure is logged with the hashed
        // call id but does not change the success result already chosen.
        updateIntent?.let { intent ->
            runCatching { appContext.startService(intent) }
                .onFailure { error ->
                    Log.w(
                        TAG,
                        "stage=update_failed call=${hashCallId(callId)} generation=$generation",
                        error,
                    )
                }
        }
        return result
    }

    /**
     * Removes one owner token. The service is stopped or cancelled only when the last owner
     * leaves.
     */
    fun release(
        context: Context,
        callId: String,
        ownerToken: String,
        generation: Int,
    ): ActiveCallServiceResult {
        val appContext = context.applicationContext
        var stopIntent: Intent? = null
        val result: ActiveCallServiceResult
        synchronized(lock) {
            val active = session
            result = if (active == null ||
                !ActiveCallServiceLifecyclePolicy.acceptsOwnerCommand(active.snapshot(), callId, generation, ownerToken)
            ) {
                ActiveCallServiceResult(
                    ok = false,
                    state = "stale",
                    callId = callId.trim(),
                    generation = generation,
                    errorCode = "not_active",
                    errorMessage = "Stale foreground service release",
                )
            } else {
                // Removal uses the trimmed token, matching how acquire stored it.
                active.owners.remove(ownerToken.trim())
                if (active.owners.isNotEmpty()) {
                    record("release_owner", active)
                } else {
                    when (active.phase) {
                        // While promotion is pending, the last release cannot stop a service that
                        // has not confirmed yet. It sets cancelAfterPromotion, which
                        // promotionSucceeded passes to the policy when choosing the next phase.
                        ActiveCallServicePhase.STARTING -> {
                            active.cancelAfterPromotion = true
                            record("release_pending", active)
                        }
                        ActiveCallServicePhase.FOREGROUND -> {
                            // Marking STOPPING before sending the stop intent makes later acquires
                            // for this call get the stopping rejection.
                            active.phase = ActiveCallServicePhase.STOPPING
                            stopIntent = NativeCallSessionService.stopIntent(
                                appContext,
                                active.callId,
                                active.generation,
                            )
                            record("release_stop", active)
                        }
                        // A DEFERRED or FAILED session has no running service, so dropping it is
                        // the whole release. STOPPING and IDLE sessions are left untouched.
                        ActiveCallServicePhase.DEFERRED, ActiveCallServicePhase.FAILED -> session = null
                        else -> Unit
                    }
                }
                // Any accepted release reports "released", even when other owners keep the session
                // alive.
                success("released", active.callId, active.generation)
            }
        }
        stopIntent?.let { runCatching { appContext.startService(it) } }
        return result
    }

    /** Stops the service for the call regardless of its remaining owners. */
    fun terminate(context: Context, callId: String): ActiveCallServiceResult {
        // The call id is checked by acceptsTerminalStop alone; no owner token or generation is
        // required.
        val appContext = context.applicationContext
        var stopIntent: Intent? = null
        val result: ActiveCallServiceResult
        synchronized(lock) {
            val active = session
            result = if (active == null ||
                !ActiveCallServiceLifecyclePolicy.acceptsTerminalStop(active.snapshot(), callId)
            ) {
                ActiveCallServiceResult(
                    ok = false,
                    state = "stale",
                    callId = callId.trim(),
                    generation = active?.generation ?: 0,
                    errorCode = "not_active",
                    errorMessage = "Foreground call service does not own this call",
                )
            } else {
                // Clearing owners first means a later promotion confirmation sees an owner count
                // of zero.
                active.owners.clear()
                when (active.phase) {
                    ActiveCallServicePhase.STARTING -> active.cancelAfterPromotion = true
                    // An already STOPPING session gets the stop intent again, so a repeated
                    // terminate re-sends the stop command.
                    ActiveCallServicePhase.FOREGROUND, ActiveCallServicePhase.STOPPING -> {
                        active.phase = ActiveCallServicePhase.STOPPING
                        stopIntent = NativeCallSessionService.stopIntent(
                            appContext,
                            active.callId,
                            active.generation,
                        )
                    }
                    ActiveCallServicePhase.DEFERRED, ActiveCallServicePhase.FAILED -> session = null
                    ActiveCallServicePhase.IDLE -> Unit
                }
                // Recorded even when the session was just nulled, because active still refers to
                // it.
                record("terminate", active)
                success("stopped", active.callId, active.generation)
            }
        }
        stopIntent?.let { runCatching { appContext.startService(it) } }
        return result
    }

    /**
     * Called once the service confirms it is in the foreground. Returns whether it should stop at
     * once and the latest metadata.
     */
    internal fun promotionSucceeded(
        callId: String,
        generation: Int,
    ): ActiveCallPromotionResult {
        val waiters: List<CompletableDeferred<ActiveCallServiceResult>>
        val result: ActiveCallServiceResult
        val promotion: ActiveCallPromotionResult
        synchronized(lock) {
            val current = session
            if (current == null ||
                !ActiveCallServiceLifecyclePolicy.acceptsPromotionConfirmation(current.snapshot(), callId, generation)
            ) {
                // A confirmation the policy does not accept, or one with no session, is answered
                // as released with default metadata.
                return ActiveCallPromotionResult(
                    true,
                    ActiveCallServiceMetadata(),
                )
            }

            current.timeout?.cancel(false)
            current.timeout = null
            // The policy picks the next phase from the remaining owner count and the cancel flag.
            // Only a STOPPING result counts as released.
            current.phase = ActiveCallServiceLifecyclePolicy.phaseAfterPromotion(
                ownerCount = current.owners.size,
                cancelAfterPromotion = current.cancelAfterPromotion,
            )
            val released = current.phase == ActiveCallServicePhase.STOPPING
            // Waiters are copied and cleared under the lock and completed after it, keeping the
            // lock out of any code the completion resumes.
            waiters = current.waiters.toList()
            current.waiters.clear()
            result = success(
                state = if (released) "released" else "foreground",
                callId = current.callId,
                generation = current.generation,
            )
            record("promotion", current)
            promotion = ActiveCallPromotionResult(
                released,
                current.metadata,
            )
        }
        waiters.forEach { it.complete(result) }
        return promotion
    }

    /**
     * Marks the exact call and generation FAILED. A stale generation is ignored, so a late failure
     * from an older attempt cannot fail a newer session.
     */
    fun promotionFailed(
        callId: String,
        generation: Int,
        errorCode: String,
        errorMessage: String,
    ) {
        val waiters: List<CompletableDeferred<ActiveCallServiceResult>>
        val result: ActiveCallServiceResult
        synchronized(lock) {
            val current = session
            if (current == null || current.callId != callId || current.generation != generation) return
            current.timeout?.cancel(false)
            current.timeout = null
            current.phase = ActiveCallServicePhase.FAILED
            current.errorCode = errorCode
            current.errorMessage = errorMessage
            // Stores the current retry signal version, which acquire compares later to decide
            // between replaying this failure and retrying.
            current.retrySignalVersion = NativeCallForegroundEligibility.retrySignalVersion()
            waiters = current.waiters.toList()
            current.waiters.clear()
            result = rejected(current.callId, current.generation, errorCode, errorMessage)
            record("promotion_failed", current)
        }
        waiters.forEach { it.complete(result) }
    }

    /**
     * Clears the session once the service reports it has stopped and rejects any acquires still
     * waiting.
     */
    fun serviceStopped(callId: String, generation: Int) {
        val waiters: List<CompletableDeferred<ActiveCallServiceResult>>
        synchronized(lock) {
            val current = session ?: return
            // FAILED and DEFERRED sessions survive a stop report so their stored error can still
            // be replayed or retried through acquire.
            if (current.callId != callId || current.generation != generation ||
                current.phase == ActiveCallServicePhase.FAILED ||
                current.phase == ActiveCallServicePhase.DEFERRED
            ) {
                return
            }
            // The timeout is cancelled without interruption and left in place, since the session
            // is dropped below anyway.
            current.timeout?.cancel(false)
            // A stop before promotion confirmed rejects the acquires still waiting on it.
            waiters = current.waiters.toList()
            current.waiters.clear()
            record("stopped", current)
            session = null
        }
        // Each waiter gets its own rejection carrying the reported call id and generation.
        waiters.forEach { it.complete(rejected(callId, generation, "not_active", "Foreground call service stopped")) }
    }

    /**
     * Returns an immutable copy taken under the lock. With no session it returns the snapshot
     * type's default value.
     */
    internal fun snapshot(): ActiveCallServiceSnapshot = synchronized(lock) {
        val current = session
        if (current == null) {
            ActiveCallServiceSnapshot()
        } else {
            ActiveCallServiceSnapshot(
                phase = current.phase,
                callId = current.callId,
                generation = current.generation,
                owners = current.owners.toSet(),
                metadata = current.metadata,
                errorCode = current.errorCode,
                errorMessage = current.errorMessage,
            )
        }
    }

    /**
     * Compares the call id exactly, without trimming, and is true only in the FOREGROUND phase.
     */
    fun isForegroundForCall(callId: String): Boolean = synchronized(lock) {
        session != null &&
            session!!.callId == callId &&
            session!!.phase == ActiveCallServicePhase.FOREGROUND
    }

    /**
     * Arms the confirmation timeout and attaches it to the session only if that session is still
     * STARTING at this generation.
     */
    private fun scheduleTimeout(context: Context, callId: String, generation: Int) {
        val future = timeoutExecutor.schedule({
            // The prepare step fails the session only while it still awaits this exact
            // confirmation. It then returns the waiters and the rejection, or null when there is
            // nothing to fail.
            val timeoutResult = ActiveCallServiceLifecyclePolicy.runCancellationBeforeReplacement(
                lock = lock,
                prepareCancellation = {
                    val active = session ?: return@runCancellationBeforeReplacement null
                    if (!ActiveCallServiceLifecyclePolicy.acceptsPromotionConfirmation(
                            active.snapshot(),
                            callId,
                            generation,
                        )
                    ) {
                        return@runCancellationBeforeReplacement null
                    }
                    active.phase = ActiveCallServicePhase.FAILED
                    active.errorCode = "confirmation_timeout"
                    active.errorMessage = "Foreground service did not confirm promotion within ${CONFIRMATION_TIMEOUT_MS}ms"
                    active.retrySignalVersion = NativeCallForegroundEligibility.retrySignalVersion()
                    val waiters = active.waiters.toList()
                    active.waiters.clear()
                    TimeoutCompletion(
                        waiters = waiters,
                        result = rejected(
                            active.callId,
                            active.generation,
                            active.errorCode,
                            active.errorMessage,
                        ),
                    ).also { record("confirmation_timeout", active) }
                },
                cancelService = {
                    runCatching {
                        // Stopping the service uses the context handed in by acquire, which is the
                        // application context. A failure is only logged.
                        context.stopService(Intent(context, NativeCallSessionService::class.java))
                    }.onFailure { error ->
                        Log.w(
                            TAG,
                            "stage=confirmation_timeout_stop_failed call=${hashCallId(callId)} generation=$generation",
                            error,
                        )
                    }
                },
            )
            // Waiters are completed after the policy call returns, outside the prepare step.
            timeoutResult?.waiters?.forEach { waiter -> waiter.complete(timeoutResult.result) }
        }, CONFIRMATION_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        // If promotion or a failure already moved the session on before the future could be
        // attached, the just-scheduled future is cancelled so it cannot act.
        synchronized(lock) {
            val active = session
            if (active == null || active.callId != callId || active.generation != generation ||
                active.phase != ActiveCallServicePhase.STARTING
            ) {
                future.cancel(false)
            } else {
                active.timeout = future
            }
        }
    }

    /**
     * Returns a code and message pair when the service must not be started, or null when it may.
     * The microphone permission is checked first, so a denied permission wins over ineligibility.
     */
    private fun preflight(context: Context): Pair<String, String>? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return "record_audio_denied" to "Microphone permission is not granted"
        }
        if (!NativeCallForegroundEligibility.canStartMicrophoneForegroundService()) {
            return "foreground_ineligible" to "No resumed Activity or recent eligible call action"
        }
        return null
    }

    /**
     * Delegates entirely to the lifecycle policy; the code it returns becomes the errorCode of the
     * FAILED session.
     */
    private fun classifyStartError(error: Exception): String =
        ActiveCallServiceLifecyclePolicy.classifyStartupError(error)

    /**
     * Builds a successful result with the error fields left at the result type's defaults.
     */
    private fun success(state: String, callId: String, generation: Int) =
        ActiveCallServiceResult(true, state, callId, generation)

    /**
     * Builds a failed result that always has the state "rejected", whatever code is given.
     */
    private fun rejected(callId: String, generation: Int, code: String, message: String) =
        ActiveCallServiceResult(false, "rejected", callId, generation, code, message)

    /**
     * Writes one log line and one telemetry event for a session transition. Failures are also
     * reported as handled errors.
     */
    private fun record(
        stage: String,
        current: MutableSession,
    ) {
        val eligibility = NativeCallForegroundEligibility.eligibilitySource()
        // The permission label comes only from the stored error code, so a session without that
        // code is reported as "granted".
        val permission = if (current.errorCode == "record_audio_denied") "denied" else "granted"
        // Time since the session was created, on the monotonic clock. For example, 4200 minus 1000
        // gives elapsedMs=3200.
        val elapsedMs = SystemClock.elapsedRealtime() - current.startedAtElapsedMs
        val callHash = hashCallId(current.callId)
        Log.i(
            TAG,
            "stage=$stage call=$callHash generation=${current.generation} " +
                "phase=${current.phase.name.lowercase()} owners=${current.owners.size} elapsedMs=$elapsedMs " +
                "eligibility=$eligibility errorCode=${current.errorCode}",
        )
        // Telemetry receives the raw call id, while the log line above uses only its hash.
        ActiveCallServiceTelemetry.record(
            stage = stage,
            callId = current.callId,
            generation = current.generation,
            phase = current.phase.name.lowercase(),
            ownerCount = current.owners.size,
            elapsedMs = elapsedMs,
            permissionState = permission,
            eligibilitySource = eligibility,
            errorCode = current.errorCode,
        )
        // Only the two failure stages that mark a session FAILED are sent as handled failures.
        if (stage == "promotion_failed" || stage == "confirmation_timeout") {
            ActiveCallServiceTelemetry.reportHandledFailure(
                current.callId,
                current.generation,
                current.errorCode,
                current.errorMessage,
            )
        }
    }

    private fun hashCallId(callId: String): String =
        ActiveCallServiceTelemetry.hashCallId(callId)

    /**
     * The policy checks receive this copy, whose owners set is copied, instead of the mutable
     * session.
     */
    private fun MutableSession.snapshot(): ActiveCallServiceSnapshot =
        ActiveCallServiceSnapshot(
            phase = phase,
            callId = callId,
            generation = generation,
            owners = owners.toSet(),
            metadata = metadata,
            errorCode = errorCode,
            errorMessage = errorMessage,
        )

    /**
     * Mutable state of the one tracked call. It is read and changed only under lock, apart from
     * the timeout future's cancel calls. Owners holds trimmed tokens and waiters holds the
     * acquires still awaiting promotion. cancelAfterPromotion records a release or terminate that
     * arrived while STARTING. retrySignalVersion is the eligibility signal seen at creation or at
     * the last failure, and timeout is the pending confirmation future.
     */
    private data class MutableSession(
        var phase: ActiveCallServicePhase,
        val callId: String,
        val generation: Int,
        val owners: MutableSet<String>,
        var metadata: ActiveCallServiceMetadata,
        val startedAtElapsedMs: Long,
        val waiters: MutableList<CompletableDeferred<ActiveCallServiceResult>>,
        var cancelAfterPromotion: Boolean = false,
        var errorCode: String = "",
        var errorMessage: String = "",
        var retrySignalVersion: Long = NativeCallForegroundEligibility.retrySignalVersion(),
        var timeout: ScheduledFuture<*>? = null,
    )

    /**
     * Carries the waiters and their rejection out of the policy's prepare step so they can be
     * completed afterwards.
     */
    private data class TimeoutCompletion(
        val waiters: List<CompletableDeferred<ActiveCallServiceResult>>,
        val result: ActiveCallServiceResult,
    )
}
