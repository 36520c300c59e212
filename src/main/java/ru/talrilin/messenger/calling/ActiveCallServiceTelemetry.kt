/*
 * Sends Android call foreground service events to Sentry without blocking the caller. Both public
 * entry points queue their work on one daemon thread, so Sentry calls run one at a time in the
 * order they were submitted. Each worker step returns at once when Sentry is disabled. record sets
 * global scope tags and adds a breadcrumb, while reportHandledFailure captures a warning message
 * under a temporary scope. Call ids pass through hashCallId, so only the hash reaches Sentry.
 */
package ru.talrilin.messenger.calling

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import java.util.concurrent.Executors

object ActiveCallServiceTelemetry {
    private const val CATEGORY = "app.call_android_fgs"

    /**
     * A single worker keeps events in submission order, and as a daemon thread it does not keep
     * the process alive at exit.
     */
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "messenger-call-fgs-telemetry").apply {
            isDaemon = true
        }
    }

    fun record(
        stage: String,
        callId: String,
        generation: Int,
        phase: String,
        ownerCount: Int,
        elapsedMs: Long,
        permissionState: String,
        eligibilitySource: String,
        errorCode: String = ""
    ) {
        // The caller returns right away, and Sentry is touched only from the queued task.
        executor.execute {
            recordNow(
                stage = stage,
                callId = callId,
                generation = generation,
                phase = phase,
                ownerCount = ownerCount,
                elapsedMs = elapsedMs,
                permissionState = permissionState,
                eligibilitySource = eligibilitySource,
                errorCode = errorCode
            )
        }
    }

    private fun recordNow(
        stage: String,
        callId: String,
        generation: Int,
        phase: String,
        ownerCount: Int,
        elapsedMs: Long,
        permissionState: String,
        eligibilitySource: String,
        errorCode: String
    ) {
        if (!Sentry.isEnabled()) return
        val callIdHash = hashCallId(callId)
        // An empty or whitespace-only errorCode gives INFO, and any other value gives WARNING.
        val level = if (errorCode.isBlank()) SentryLevel.INFO else SentryLevel.WARNING
        // These tags go on the global scope, so they stay attached to later events until the next
        // record overwrites them.
        Sentry.setTag("call_fgs_state", phase)
        Sentry.setTag("call_fgs_stage", stage)
        Sentry.setTag("call_fgs_generation", generation.toString())
        Sentry.setTag("call_fgs_permission", permissionState)
        Sentry.setTag("call_fgs_eligibility", eligibilitySource)
        // Removing the tag when there is no error keeps an earlier error code from staying
        // attached to later events.
        if (errorCode.isBlank()) {
            Sentry.removeTag("call_fgs_error_code")
        } else {
            Sentry.setTag("call_fgs_error_code", errorCode)
        }
        Sentry.addBreadcrumb(
            Breadcrumb().apply {
                category = CATEGORY
                message = "Android call foreground service: $stage"
                this.level = level
                setData("call_id_hash", callIdHash)
                setData("generation", generation)
                setData("phase", phase)
                setData("owner_count", ownerCount)
                setData("elapsed_ms", elapsedMs)
                setData("permission_state", permissionState)
                setData("eligibility_source", eligibilitySource)
                if (errorCode.isNotBlank()) setData("error_code", errorCode)
            }
        )
    }

    fun reportHandledFailure(callId: String, generation: Int, errorCode: String, errorMessage: String) {
        executor.execute {
            reportHandledFailureNow(callId, generation, errorCode, errorMessage)
        }
    }

    private fun reportHandledFailureNow(callId: String, generation: Int, errorCode: String, errorMessage: String) {
        if (!Sentry.isEnabled()) return
        // Failures with these two codes are not captured as events here.
        if (errorCode == "record_audio_denied" || errorCode == "foreground_ineligible") return
        // withScope limits the level, fingerprint, tags and context to this one message and leaves
        // the global scope unchanged.
        Sentry.withScope { scope ->
            scope.level = SentryLevel.WARNING
            // Events are grouped into issues by error code rather than by message text, which is
            // the same for every event.
            scope.fingerprint = listOf("handled-android-call-fgs", errorCode)
            scope.setTag("handled", "true")
            scope.setTag("call_fgs_error_code", errorCode)
            scope.setTag("call_fgs_generation", generation.toString())
            // The error message is cut to its first 500 characters before it is attached.
            scope.setContexts(
                "android_call_fgs",
                mapOf(
                    "call_id_hash" to hashCallId(callId),
                    "generation" to generation,
                    "error_code" to errorCode,
                    "error_message" to errorMessage.take(500)
                )
            )
            Sentry.captureMessage("Handled Android foreground call service failure", SentryLevel.WARNING)
        }
    }

    // Unsigned hex of the call id's hash code, so the raw id is not sent to Sentry.
    fun hashCallId(callId: String): String =
        callId.hashCode().toUInt().toString(16)
}
