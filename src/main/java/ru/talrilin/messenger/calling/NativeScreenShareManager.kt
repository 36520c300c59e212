/*
 * Turns screen-share requests and their later outcomes into NativeCallScreenSharePublishingState
 * snapshots, each built by NativeCallExecutionPolicy.nativeScreenSharePublishingState and stamped
 * with the injected clock. setEnabled trims the call id and routes to start or stop. These check
 * preconditions in a fixed order and return either a failed state with a
 * NativeScreenShareFailureReason code or a pending state with publishing set. The other public
 * methods build the states for permission denial, picker cancellation, an unavailable permission
 * request, and publish or stop success or failure. The class holds no mutable state, so each
 * result depends only on its arguments, the clock and the executorReady lambda.
 */
package ru.talrilin.messenger.calling

/**
 * Both lambdas can be injected. With the default executorReady of false, start fails with
 * NATIVE_EXECUTOR_NOT_READY unless the input itself sets executorReady.
 */
internal class NativeScreenShareManager(
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val executorReady: () -> Boolean = { false },
) {
    /** Состояние выполняющегося перехода screen-share. */
    fun pendingState(
        callId: String,
        desiredEnabled: Boolean,
        publicationPresent: Boolean,
    ): NativeCallScreenSharePublishingState =
        NativeCallExecutionPolicy.nativeScreenSharePublishingState(
            callId = callId,
            desiredEnabled = desiredEnabled,
            publicationPresent = publicationPresent,
            publishing = true,
            supported = true,
            nowMs = clockMs(),
        )

    /**
     * Единая точка execution-policy для screen-share. Любой неполный шаг явно
     * сообщает текущий guardrail вместо того, чтобы выглядеть как успешное
     * включение демонстрации экрана.
     */
    fun setEnabled(input: NativeScreenShareExecutionInput): NativeCallScreenSharePublishingState {
        // Trimming makes a whitespace-only id such as "  " count as empty, and the trimmed id is
        // the one carried into every later state.
        val callId = input.callId.trim()
        if (callId.isEmpty()) {
            // A blank id fails in either direction, and desiredEnabled echoes the request.
            return failedState(
                callId = callId,
                desiredEnabled = input.desiredEnabled,
                publicationPresent = input.publicationPresent,
                error = "Screen-share publishing requires an active call.",
                failureReason = NativeScreenShareFailureReason.NO_ACTIVE_ROOM,
            )
        }
        return if (input.desiredEnabled) {
            // copy replaces only callId, so every other flag reaches start or stop unchanged.
            start(input.copy(callId = callId))
        } else {
            stop(input.copy(callId = callId))
        }
    }

    /** Финальное состояние после отказа пользователя системным разрешением. */
    fun permissionDenied(callId: String): NativeCallScreenSharePublishingState =
        failedState(
            callId = callId,
            desiredEnabled = true,
            publicationPresent = false,
            error = "Screen-share permission was denied.",
            failureReason = NativeScreenShareFailureReason.PERMISSION_DENIED,
        )

    /** Состояние после отмены системного picker. */
    fun projectionCancelled(callId: String): NativeCallScreenSharePublishingState =
        failedState(
            callId = callId,
            desiredEnabled = true,
            publicationPresent = false,
            error = "Screen-share capture was cancelled.",
            failureReason = NativeScreenShareFailureReason.PROJECTION_CANCELLED,
        )

    /** Безопасная очистка состояния screen-share. */
    fun cleanup(callId: String): NativeCallScreenSharePublishingState =
        NativeCallExecutionPolicy.nativeScreenSharePublishingState(
            callId = callId,
            desiredEnabled = false,
            publicationPresent = false,
            supported = true,
            nowMs = clockMs(),
        )

    // Checks run in the order room, executor, permission, and the first failing one decides the
    // result. For example, with a room present, the executor not ready and permission missing, the
    // result is NATIVE_EXECUTOR_NOT_READY, not PROJECTION_PERMISSION_MISSING.
    private fun start(input: NativeScreenShareExecutionInput): NativeCallScreenSharePublishingState {
        if (!input.activeRoomAvailable) {
            return failedState(
                callId = input.callId,
                desiredEnabled = true,
                publicationPresent = input.publicationPresent,
                error = "Screen-share publishing requires an active call room.",
                failureReason = NativeScreenShareFailureReason.NO_ACTIVE_ROOM,
            )
        }
        // Either source of readiness is enough; the constructor lambda is called only when the
        // input flag is false.
        if (!input.executorReady && !executorReady()) {
            return failedState(
                callId = input.callId,
                desiredEnabled = true,
                publicationPresent = input.publicationPresent,
                error =
                    "Android native screen-share publishing is waiting for the MediaProjection executor.",
                failureReason = NativeScreenShareFailureReason.NATIVE_EXECUTOR_NOT_READY,
            )
        }
        if (!input.projectionPermissionAvailable) {
            return failedState(
                callId = input.callId,
                desiredEnabled = true,
                publicationPresent = input.publicationPresent,
                error = "Android screen-share permission has not been granted yet.",
                failureReason = NativeScreenShareFailureReason.PROJECTION_PERMISSION_MISSING,
            )
        }
        // All checks passed, so this is a pending state, not a confirmation; published and
        // publishFailed build the states for the outcome.
        return NativeCallExecutionPolicy.nativeScreenSharePublishingState(
            callId = input.callId,
            desiredEnabled = true,
            publicationPresent = input.publicationPresent,
            publishing = true,
            supported = true,
            nowMs = clockMs(),
        )
    }

    // The publication is checked before the room, so with nothing published the result is a plain
    // idle state even when no room is available.
    private fun stop(input: NativeScreenShareExecutionInput): NativeCallScreenSharePublishingState {
        if (!input.publicationPresent) {
            return NativeCallExecutionPolicy.nativeScreenSharePublishingState(
                callId = input.callId,
                desiredEnabled = false,
                publicationPresent = false,
                supported = true,
                nowMs = clockMs(),
            )
        }
        // A publication exists but the room is gone. publicationPresent is kept so the state still
        // shows the track that could not be removed.
        if (!input.activeRoomAvailable) {
            return failedState(
                callId = input.callId,
                desiredEnabled = false,
                publicationPresent = input.publicationPresent,
                error = "Screen-share publishing cannot stop without an active call room.",
                failureReason = NativeScreenShareFailureReason.NO_ACTIVE_ROOM,
            )
        }
        // Pending stop: publishing is set while desiredEnabled is false, until stopped or
        // stopFailed reports the outcome.
        return NativeCallExecutionPolicy.nativeScreenSharePublishingState(
            callId = input.callId,
            desiredEnabled = false,
            publicationPresent = input.publicationPresent,
            publishing = true,
            supported = true,
            nowMs = clockMs(),
        )
    }

    // Like the other precondition failures, this leaves supported at failedState's default of
    // false.
    fun permissionRequestUnavailable(callId: String): NativeCallScreenSharePublishingState =
        failedState(
            callId = callId,
            desiredEnabled = true,
            publicationPresent = false,
            error = "Android screen-share permission cannot be requested right now.",
            failureReason =
                NativeScreenShareFailureReason.PERMISSION_REQUEST_UNAVAILABLE,
        )

    // The caller's publicationPresent is passed through as given, and no error or failure code is
    // set.
    fun published(
        callId: String,
        publicationPresent: Boolean,
    ): NativeCallScreenSharePublishingState = NativeCallExecutionPolicy.nativeScreenSharePublishingState(
        callId = callId,
        desiredEnabled = true,
        publicationPresent = publicationPresent,
        supported = true,
        nowMs = clockMs(),
    )

    fun stopped(callId: String): NativeCallScreenSharePublishingState =
        NativeCallExecutionPolicy.nativeScreenSharePublishingState(
            callId = callId,
            desiredEnabled = false,
            publicationPresent = false,
            supported = true,
            nowMs = clockMs(),
        )

    // The throwable's message is used only if it is non-blank; null, "" or "   " all fall back to
    // the fixed text. publicationPresent is forced to false and supported is set to true.
    fun publishFailed(
        callId: String,
        error: Throwable,
    ): NativeCallScreenSharePublishingState =
        failedState(
            callId = callId,
            desiredEnabled = true,
            publicationPresent = false,
            error = error.message?.takeIf { message -> message.isNotBlank() }
                ?: "Android native screen-share publishing failed.",
            failureReason = NativeScreenShareFailureReason.PUBLISH_FAILED,
            supported = true,
        )

    // Unlike publishFailed, this keeps the caller's publicationPresent, because a failed stop may
    // leave the track published.
    fun stopFailed(
        callId: String,
        publicationPresent: Boolean,
        error: Throwable,
    ): NativeCallScreenSharePublishingState =
        failedState(
            callId = callId,
            desiredEnabled = false,
            publicationPresent = publicationPresent,
            error = error.message?.takeIf { message -> message.isNotBlank() }
                ?: "Android native screen-share stop failed.",
            failureReason = NativeScreenShareFailureReason.STOP_FAILED,
            supported = true,
        )

    // supported defaults to false, and only publishFailed and stopFailed pass true, so a state
    // built here reports supported only for execution errors, not for precondition failures.
    private fun failedState(
        callId: String,
        desiredEnabled: Boolean,
        publicationPresent: Boolean,
        error: String,
        failureReason: String,
        supported: Boolean = false,
    ): NativeCallScreenSharePublishingState =
        NativeCallExecutionPolicy.nativeScreenSharePublishingState(
            callId = callId,
            desiredEnabled = desiredEnabled,
            publicationPresent = publicationPresent,
            error = error,
            failureReason = failureReason,
            supported = supported,
            nowMs = clockMs(),
        )
}
