package ru.talrilin.messenger.calling

import android.content.Context
import android.os.Build
import android.util.Log
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NativeCallSessionManager {
    private const val TAG = "TalrilinNativeCall"

    private val listeners = CopyOnWriteArrayList<WeakReference<(NativeCallSessionState?) -> Unit>>()
    private val sessionFlow = MutableStateFlow<NativeCallSessionState?>(null)
    private val mutex = Mutex()
    private val screenShareManager = NativeScreenShareManager()

    private var scope: CoroutineScope? = null

    private var appContext: Context? = null

    private var api: NativeCallApi? = null

    private var currentCall: NativeCallSnapshot? = null

    private var room: Room? = null

    private var roomEventsJob: Job? = null

    private var roomReconnectJob: Job? = null

    private var stableRecoveryJob: Job? = null

    private var microphoneContinuityJob: Job? = null

    private var roomDiagnostics: NativeCallDiagnostics? = null

    private var selectedAudioOutput: String = ""

    private var audioRouteError: String = ""

    private var audioFocusState: String = "none"

    private var foregroundServiceRetrySignalVersion: Long = -1L

    private var foregroundServiceGeneration: Int = 0

    private var screenSharePublishingState: NativeCallScreenSharePublishingState? = null

    private var localVideoTrack: LocalVideoTrack? = null

    private var featuredRemoteTrack: VideoTrack? = null

    private var localRenderers = CopyOnWriteArrayList<WeakReference<SurfaceViewRenderer>>()
    private var remoteRenderers = CopyOnWriteArrayList<WeakReference<SurfaceViewRenderer>>()

    private suspend fun stopScreenShare(
        callId: String,
        activeRoom: Room,
        publicationPresent: Boolean,
    ): NativeCallScreenSharePublishingState = runCatching {
        // On failure, stopFailed records the error together with whether a publication existed.
        activeRoom.localParticipant.setScreenShareEnabled(false)
        screenShareManager.stopped(callId)
    }.getOrElse { error ->
        Log.w(TAG, "stop screen-share failed callId=$callId error=${error.message}", error)
        screenShareManager.stopFailed(callId, publicationPresent, error)
    }

    internal suspend fun handleScreenShareProjectionStopped(callId: String) = mutex.withLock {
        val normalizedCallId = callId.trim()
        // A stop for a call that is not current is ignored. The id is trimmed before comparing.
        val call = currentCall?.takeIf { it.id == normalizedCallId } ?: return@withLock
        screenSharePublishingState = screenShareManager.stopped(normalizedCallId)
        val existing = sessionFlow.value
        // Keeps the last published phase and joined flag, defaulting to "joined" when nothing has
        // been published yet.
        publishState(call = call, phase = existing?.phase ?: "joined", joined = existing?.joined == true)
    }

    internal fun publishState(
        call: NativeCallSnapshot,
        phase: String,
        joined: Boolean,
        error: String = "",
    ) {
        currentCall = call
        // Ringback keeps playing only while the call is ringing, this device has already joined,
        // and the phase is neither failed nor ended.
        if (call.status != "ringing" || call.currentDeviceState != "joined" || phase == "failed" || phase == "ended") {
            CallRingback.end(call.id)
        }
        val currentEndpoint = call.endpoints.firstOrNull { it.isCurrentDevice }
        val devices = availableAudioOutputs()
        // The participant count is never below the number of joined endpoints: participantCount 1
        // with 2 joined endpoints reports 2. Screen-share state stored for another call is ignored
        // in favour of the SDK capability for this one.
        val state =
            NativeCallSessionState(
                call.id,
                call.kind,
                resolveTitle(call),
                call.status,
                phase,
                NativeCallExecutionPolicy.nativeCallStateForPhase(phase),
                call.participantCount.coerceAtLeast(call.endpoints.count { it.state == "joined" }),
                currentEndpoint?.microphoneMuted ?: false,
                currentEndpoint?.let { it.videoEnabled && !it.cameraMuted } ?: false,
                call.currentDeviceState,
                error,
                joined,
                selectedAudioOutput.ifBlank { resolveDefaultAudioRoute(call.kind) },
                devices,
                NativeCallSessionService.foregroundServiceActive &&
                    NativeCallSessionService.activeCallId == call.id,
                isDeviceLocked(),
                false,
                audioFocusState,
                NativeCallSessionService.foregroundServiceActive && audioFocusState == "gained",
                "process_alive",
                NativeCallSessionService.pendingMediaAction,
                roomDiagnostics?.quality?.state?.notice().orEmpty(),
                roomDiagnostics?.quality?.state?.let { quality ->
                    quality.mode == "enforce" &&
                        (quality.uplink == "audio_only" || quality.downlink == "audio_only")
                } ?: false,
                NativeCallSessionService.foregroundServiceError,
                audioRouteError,
                screenSharePublishingState?.takeIf { publishing -> publishing.callId == call.id }
                    ?: NativeCallExecutionPolicy.nativeScreenSharePublishingCapabilityForSdk(
                        call.id,
                        Build.VERSION.SDK_INT,
                        Build.MANUFACTURER,
                    ),
            )
        sessionFlow.value = state
        // Prunes collected listeners in the same pass that notifies live ones. Live listeners
        // return false and stay registered.
        listeners.removeAll { ref ->
            val listener = ref.get()
            if (listener == null) {
                true
            } else {
                listener(state)
                false
            }
        }
    }

    fun disconnectAndClear() {
        val managerScope = scope
        val context = appContext
        // Without a scope there is no teardown, but a persisted active call id is still cleared
        // when a context exists.
        if (managerScope == null || context == null) {
            context?.let { NativeCallRuntimeStore.persistActiveCallId(it, null) }
            Log.w(TAG, "disconnectAndClear skipped because manager is not initialized")
            return
        }
        // Teardown runs asynchronously under the mutex, so it is serialized with other locked
        // operations. Failures are logged, not rethrown.
        managerScope.launch {
            runCatching {
                    mutex.withLock {
                        disconnectInternal("dispose")
                    }
            }.onFailure { error ->
                Log.w(TAG, "clear native call store failed: ${error.message}", error)
            }
        }
    }

    fun disconnectAndClearIfMatches(callId: String) {
        val normalizedCallId = callId.trim()
        // A blank id never matches any call, so there is nothing to clear.
        if (normalizedCallId.isEmpty()) {
            return
        }
        val managerScope = scope
        val context = appContext
        if (managerScope == null || context == null) {
            if (context != null && NativeCallRuntimeStore.readActiveCallId(context) == normalizedCallId) {
                NativeCallRuntimeStore.persistActiveCallId(context, null)
            }
            Log.w(TAG, "disconnectAndClearIfMatches skipped because manager is not initialized callId=$normalizedCallId")
            return
        }
        managerScope.launch {
            runCatching {
                    mutex.withLock {
                        // Tears down only when the matching call is current. Otherwise it clears
                        // the persisted id only if it names this call, leaving any other active
                        // call untouched.
                        if (currentCall?.id == normalizedCallId) {
                            disconnectInternal("binding_revoked")
                        } else if (NativeCallRuntimeStore.readActiveCallId(context) == normalizedCallId) {
                            NativeCallRuntimeStore.persistActiveCallId(context, null)
                        }
                    }
            }.onFailure { error ->
                Log.w(TAG, "clear matching native call store failed: ${error.message}", error)
            }
        }
    }

    internal fun disconnectInternal(reason: String) {
        currentCall?.let { call -> CallRingback.end(call.id) }
        roomReconnectJob?.cancel()
        roomReconnectJob = null
        val activeCallId = currentCall?.id.orEmpty()
        // Runs while currentCall is still set, so disconnectRoomOnly can clean up screen-share
        // state for this call id. activeCallId is captured first so the foreground service can be
        // terminated for the right call after currentCall is nulled.
        disconnectRoomOnly()

        NativeCallRuntimeStore.persistActiveCallId(requireContext(), null)
        currentCall = null
        screenSharePublishingState = null
        sessionFlow.value = null
        listeners.removeAll { ref ->
            val listener = ref.get()
            if (listener == null) {
                true
            } else {
                listener(null)
                false
            }
        }
        ActiveCallForegroundServiceController.terminate(requireContext(), activeCallId)
        // Reset to their initial values so the next call starts from a clean foreground-service
        // state.
        foregroundServiceGeneration = 0
        foregroundServiceRetrySignalVersion = -1L
        Log.d(TAG, "disconnectInternal reason=$reason")
    }

    private fun disconnectRoomOnly() {
        stableRecoveryJob?.cancel()
        stableRecoveryJob = null
        roomDiagnostics?.finish()
        roomDiagnostics = null
        microphoneContinuityJob?.cancel()
        microphoneContinuityJob = null
        currentCall?.id?.let { callId -> screenSharePublishingState = screenShareManager.cleanup(callId) }
        roomEventsJob?.cancel()
        roomEventsJob = null
        // Renderers are detached from the tracks before the track references are dropped and the
        // room is released.
        localVideoTrack?.let { track ->
            localRenderers.forEach { ref -> ref.get()?.let(track::removeRenderer) }
        }
        featuredRemoteTrack?.let { track ->
            remoteRenderers.forEach { ref -> ref.get()?.let(track::removeRenderer) }
        }
        localVideoTrack = null
        featuredRemoteTrack = null
        // The room is disconnected before it is released.
        room?.disconnect()
        room?.release()
        room = null
        releaseAudioSession()
    }

    /**
     * Title order: bridge phone label, then a remote endpoint title, then the room name, then the
     * fixed fallback.
     */
    private fun resolveTitle(call: NativeCallSnapshot): String {
        val bridgePhoneLabel = phoneLabelFromBridgeRoomName(call.roomName)
        if (bridgePhoneLabel.isNotBlank()) {
            return bridgePhoneLabel
        }
        // Prefer a joined remote endpoint, otherwise any remote endpoint.
        val remoteEndpoint = call.endpoints.firstOrNull { !it.isCurrentDevice && it.state == "joined" }
            ?: call.endpoints.firstOrNull { !it.isCurrentDevice }
        remoteEndpoint?.title?.takeIf { it.isNotBlank() }?.let { return it }
        return call.roomName.ifBlank { "Звонок" }
    }

    private fun phoneLabelFromBridgeRoomName(value: String): String {
        val normalized = value.trim()
        // Matches a case-insensitive "talrilin" + "bridge" prefix with an optional "-" or "_" between
        // the two and a required separator after it. For example, "talrilin_bridge-79991234567" gives
        // "Phone 79991234567".
        if (!Regex("^iskra[-_]?bridge[-_]", RegexOption.IGNORE_CASE).containsMatchIn(normalized)) {
            return ""
        }
        // Takes the first run of 7 to 15 digits. A longer run contributes only its first 15
        // digits.
        val digits = Regex("\\d{7,15}").find(value)?.value.orEmpty()
        return if (digits.isEmpty()) "" else "Phone $digits"
    }

    private fun scopeOrThrow(): CoroutineScope =
        scope ?: error("NativeCallSessionManager is not initialized")

    internal fun apiOrThrow(): NativeCallApi =
        api ?: error("NativeCallSessionManager API is not initialized")
}
