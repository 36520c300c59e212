package ru.talrilin.messenger.calling

import android.content.Intent
import android.os.Build
import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds one call session at a time; every field is read and written under the mutex.
 */
internal object NativeCallSessionManager {
    private const val sessionTag = "TalrilinNativeCall"
    private val sessionFlow = MutableStateFlow<NativeCallSessionState?>(null)
    private val mutex = Mutex()
    private val screenShareManager = NativeScreenShareManager()
    private var api: NativeCallApi? = null
    private var room: Room? = null
    private var currentCall: NativeCallSnapshot? = null
    private var screenSharePublishingState: NativeCallScreenSharePublishingState? = null

    suspend fun setCameraEnabled(callId: String, enabled: Boolean) {
        mutex.withLock {
            // Without a room there is nothing to toggle, so the server is not updated either.
            val activeRoom = room ?: return
            // Falls back to fetching the call when no snapshot is cached yet.
            val activeCall = currentCall ?: apiOrThrow().getCall(callId)
            val activeEndpoint = activeCall.endpoints.firstOrNull { it.isCurrentDevice() }
            val requestedCameraEnabled = if (enabled) {
                tryEnableCamera(activeRoom, activeCall)
            } else {
                runCatching { activeRoom.localParticipant.setCameraEnabled(false) }
                    .onFailure {
                        Log.w(
                            sessionTag,
                            "disable camera failed callId=${activeCall.id} error=${it.message}",
                            it
                        )
                    }
                false
            }
            // Reports the camera state actually reached, not the requested one, so a failed enable
            // is recorded as disabled.
            val updated = apiOrThrow().updateParticipant(
                callId,
                cameraDisabled = !requestedCameraEnabled,
                cameraEnabled = requestedCameraEnabled
            )
            currentCall = updated
            syncLocalTrack()
            val current = sessionFlow.value
            // Always marks the session joined; the screen-share paths keep the current joined flag
            // instead.
            publishState(updated, current?.phase ?: "joined", true)
        }
    }

    suspend fun setScreenShareEnabled(
        callId: String,
        enabled: Boolean,
        mediaProjectionPermissionResultData: Intent? = null
    ): NativeCallScreenSharePublishingState {
        return mutex.withLock {
            // The trimmed id is used for matching the current call and for every state returned,
            // so padded ids still match.
            val normalizedCallId = callId.trim()
            // The device cannot capture the screen at all: report the capability state and stop here.
            if (enabled && !NativeScreenShareCapturePolicy.canStartScreenShare(Build.VERSION.SDK_INT, Build.MANUFACTURER)) {
                val guarded = NativeCallExecutionPolicy.nativeScreenSharePublishingCapabilityForSdk(
                    normalizedCallId,
                    Build.VERSION.SDK_INT,
                    Build.MANUFACTURER
                )
                screenSharePublishingState = guarded
                // State is only republished when the call matches the current one; otherwise it is
                // just returned.
                val activeCall = currentCall?.takeIf { it.id == normalizedCallId }
                if (activeCall != null) {
                    val current = sessionFlow.value
                    publishState(activeCall, current?.phase ?: "joined", current?.joined == true)
                }
                return@withLock guarded
            }
            val activeCall = currentCall?.takeIf { it.id == normalizedCallId }
            val activeRoom = room
            // Read once before any change, so the pending state, the manager input and the stop
            // path all use the same value.
            val isPublished = activeRoom?.localParticipant?.getTrackPublication(Track.Source.SCREEN_SHARE) != null
            // The pending state is computed and published before the manager runs, so observers
            // see the change as in progress while it executes.
            val pendingState = screenShareManager.pendingState(normalizedCallId, enabled, isPublished)
            screenSharePublishingState = pendingState
            if (activeCall != null) {
                val current = sessionFlow.value
                publishState(activeCall, current?.phase ?: "joined", current?.joined == true)
            }
            val state = screenShareManager.setEnabled(
                NativeScreenShareExecutionInput(
                    callId = normalizedCallId,
                    desiredEnabled = enabled,
                    livekitConnected = activeRoom != null,
                    isPublished = isPublished,
                    mediaProjectionAvailable = mediaProjectionPermissionResultData != null,
                    permissionGranted = true
                )
            )
            // With no room or a failed check, the result is reported as is and LiveKit is not
            // touched.
            if (activeRoom == null || state.status == "failed") {
                screenSharePublishingState = state
                if (activeCall != null) {
                    val current = sessionFlow.value
                    publishState(activeCall, current?.phase ?: "joined", current?.joined == true)
                }
                return@withLock state
            }
            val finalState = if (enabled) {
                publishScreenShare(normalizedCallId, activeRoom, mediaProjectionPermissionResultData)
            } else {
                stopScreenShare(normalizedCallId, activeRoom, isPublished)
            }
            screenSharePublishingState = finalState
            Log.w(
                sessionTag,
                "native screen-share publishing guarded callId=$normalizedCallId desiredEnabled=$enabled status=${finalState.status} reason=${finalState.reason} failureReason=${finalState.failureReason}"
            )
            if (activeCall != null) {
                val current = sessionFlow.value
                publishState(activeCall, current?.phase ?: "joined", current?.joined == true)
            }
            finalState
        }
    }

}
