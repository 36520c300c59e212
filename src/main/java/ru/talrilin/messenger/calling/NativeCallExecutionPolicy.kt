/*
 * Holds stateless rules for native calls: it maps call phases to notification states and text,
 * plans reconnect attempts with a linearly growing, capped delay, and builds screen-share
 * publishing snapshots. nativeScreenSharePublishingCapabilityForSdk asks
 * NativeScreenShareCapturePolicy about the device and feeds the answer into
 * nativeScreenSharePublishingState, so both paths apply the same status rules. Nothing here keeps
 * state; the caller supplies attempt counts, flags and the timestamp.
 */
package ru.talrilin.messenger.calling

/** Pure call-execution policy. */
object NativeCallExecutionPolicy {
    const val RECONNECT_BASE_DELAY_MS = 750L
    const val RECONNECT_MAX_DELAY_MS = 3_000L
    const val RECONNECT_MAX_ATTEMPTS = 4

    const val ANDROID_APP_WINDOW_CAPTURE_UNSUPPORTED_REASON = "android_app_window_capture_unsupported"
    const val NATIVE_SCREEN_SHARE_SUPPORTED_REASON = "android_native_livekit_supported"
    const val NATIVE_SCREEN_SHARE_UNSUPPORTED_REASON = "android_native_not_supported"

    /**
     * Renames three phases for the native call state; any other phase, including an unknown one,
     * is returned unchanged.
     */
    fun nativeCallStateForPhase(phase: String): String = when (phase) {
        "joined" -> "active"
        "can_join" -> "ringing"
        "idle" -> "ended"
        else -> phase
    }

    fun serviceUpdateForPhase(
        callId: String,
        title: String,
        phase: String,
        microphoneMuted: Boolean = false,
        cameraEnabled: Boolean = false,
    ): NativeCallForegroundServiceUpdate {
        // Collapses phases to four notification states; any phase not listed, such as "joined" or
        // "can_join", counts as active.
        val connectionState = when (phase) {
            "joining" -> "joining"
            "reconnecting" -> "reconnecting"
            "failed", "idle", "ended" -> "ending"
            else -> "active"
        }
        val statusText = when (connectionState) {
            "joining" -> "Подключаем звонок…"
            "reconnecting" -> "Восстанавливаем соединение…"
            "ending" -> "Завершаем звонок…"
            else -> "Звонок продолжается"
        }
        // A blank title is replaced with a default label, so the update's title is never blank.
        return NativeCallForegroundServiceUpdate(
            callId = callId,
            title = title.ifBlank { "Звонок" },
            body = statusText,
            state = connectionState,
            microphoneMuted = microphoneMuted,
            cameraEnabled = cameraEnabled,
        )
    }

    fun reconnectPlan(
        currentAttempts: Int,
        recoverable: Boolean,
        baseDelayMs: Long = RECONNECT_BASE_DELAY_MS,
        maxDelayMs: Long = RECONNECT_MAX_DELAY_MS,
        maxAttempts: Int = RECONNECT_MAX_ATTEMPTS,
    ): NativeCallReconnectPlan {
        // A non-recoverable failure ends at once without consuming an attempt; the attempt limit
        // is checked only after that.
        if (!recoverable) {
            return NativeCallReconnectPlan(status = "terminal", attempt = currentAttempts, reason = "not_recoverable")
        }
        if (currentAttempts >= maxAttempts) {
            return NativeCallReconnectPlan(status = "exhausted", attempt = currentAttempts, reason = "attempt_limit")
        }
        // The delay grows linearly with the attempt number and is capped: with the defaults,
        // attempts 1 to 4 wait 750, 1500, 2250 and 3000 ms, and a call with currentAttempts 4 is
        // exhausted.
        val nextAttempt = currentAttempts + 1
        return NativeCallReconnectPlan(
            status = "schedule",
            attempt = nextAttempt,
            delayMs = minOf(baseDelayMs * nextAttempt, maxDelayMs),
        )
    }

    fun nativeScreenSharePublishingState(
        callId: String,
        desiredEnabled: Boolean = false,
        publicationPresent: Boolean = false,
        publishing: Boolean = false,
        error: String = "",
        failureReason: String = "",
        supported: Boolean = false,
        canStart: Boolean = supported,
        capabilityReason: String = if (supported) {
            NATIVE_SCREEN_SHARE_SUPPORTED_REASON
        } else {
            NATIVE_SCREEN_SHARE_UNSUPPORTED_REASON
        },
        nowMs: Long = System.currentTimeMillis(),
    ): NativeCallScreenSharePublishingState {
        val safeError = error.trim()
        val safeFailureReason = failureReason.trim()
        // Branch order sets precedence: a non-blank error beats everything, then an existing
        // publication, then a pending publish. For example, publicationPresent true with
        // desiredEnabled false gives "stopping". Errors made only of whitespace are trimmed away
        // and do not count as failures.
        val status = when {
            safeError.isNotEmpty() -> "failed"
            publicationPresent && desiredEnabled -> "active"
            publicationPresent && !desiredEnabled -> "stopping"
            publishing && desiredEnabled -> "starting"
            publishing && !desiredEnabled -> "stopping"
            supported -> "idle"
            else -> "unavailable"
        }
        return NativeCallScreenSharePublishingState(
            callId = callId.trim(),
            desiredEnabled = desiredEnabled,
            publicationPresent = publicationPresent,
            pending = publishing,
            status = status,
            error = safeError,
            failureReason = safeFailureReason,
            supported = supported,
            canStart = canStart,
            reason = capabilityReason,
            updatedAtMs = nowMs,
        )
    }

    fun nativeScreenSharePublishingCapabilityForSdk(
        callId: String,
        sdkInt: Int,
        manufacturer: String = "",
        updatedAtMs: Long = System.currentTimeMillis(),
    ): NativeCallScreenSharePublishingState {
        val unsupportedCapture = NativeScreenShareCapturePolicy.mayExposeUnsupportedAppWindowCapture(
            sdkInt = sdkInt,
            manufacturer = manufacturer,
        )
        val canStart = NativeScreenShareCapturePolicy.canStartScreenShare(
            sdkInt = sdkInt,
            manufacturer = manufacturer,
        )
        // supported is true whenever the app-window capture flag is set, even if canStart is
        // false. Such a device reports status "idle" with canStart false and the app-window
        // reason, which takes precedence over the supported reason.
        return nativeScreenSharePublishingState(
            callId = callId,
            supported = canStart || unsupportedCapture,
            canStart = canStart,
            capabilityReason = when {
                unsupportedCapture -> ANDROID_APP_WINDOW_CAPTURE_UNSUPPORTED_REASON
                canStart -> NATIVE_SCREEN_SHARE_SUPPORTED_REASON
                else -> NATIVE_SCREEN_SHARE_UNSUPPORTED_REASON
            },
            nowMs = updatedAtMs,
        )
    }
}
