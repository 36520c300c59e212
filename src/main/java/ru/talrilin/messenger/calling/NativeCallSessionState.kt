/*
 * Holds an immutable snapshot of one call's session, covering media toggles, audio routing, app
 * and device state, and error text, with defaults for everything beyond the core fields.
 */
package ru.talrilin.messenger.calling

/**
 * nativeCallState defaults to phase, and screenSharePublishing is built from callId, only when the
 * state is constructed; copy(phase = "x") keeps the old nativeCallState instead of re-deriving it.
 */
data class NativeCallSessionState(
    val callId: String,
    val kind: String,
    val title: String,
    val status: String,
    val phase: String,
    val nativeCallState: String = phase,
    val participantCount: Int,
    val microphoneMuted: Boolean,
    val cameraEnabled: Boolean,
    val currentDeviceState: String,
    val error: String = "",
    val joined: Boolean = false,
    val selectedAudioOutput: String = "",
    val availableAudioOutputs: List<String> = emptyList(),
    val isForegroundServiceActive: Boolean = false,
    val isDeviceLocked: Boolean = false,
    val isAppBackgrounded: Boolean = false,
    val audioFocusState: String = "none",
    val backgroundAudioCapable: Boolean = false,
    val processMediaContinuity: String = "process_alive",
    val pendingMediaAction: String = "",
    val qualityNotice: String = "",
    val videoPausedForAudio: Boolean = false,
    val foregroundServiceError: String = "",
    val audioRouteError: String = "",
    val screenSharePublishing: NativeCallScreenSharePublishingState =
        NativeCallExecutionPolicy.nativeScreenSharePublishingState(callId)
)
