/*
 * Runs one native call at a time on top of a LiveKit room. It fetches call snapshots from
 * NativeCallApi, holds a foreground service for the call, connects the room, keeps the local
 * microphone published and picks the audio route. All of this becomes NativeCallSessionState
 * values pushed to a StateFlow and to weakly held listeners. A call goes through startOrAttachCall
 * or answerCall into connectToCall; observeRoomEvents then drives the joined, reconnecting and
 * ended phases, and disconnectInternal tears it all down. initialize must run first, because the
 * scope, API client and context stay null until then.
 */
@file:JvmName("NativeCallSessionManagerKt")

package ru.talrilin.messenger.calling

import android.Manifest
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Manages native call sessions: foreground service ownership, remote track subscription,
// local microphone sync, audio session setup and routing, and keyguard checks.
internal object NativeCallSessionManager {
    private const val TAG = "TalrilinNativeCall"

    /**
     * Serializes the public call operations, the recovery job and the microphone watchdog. kotlinx
     * Mutex is not reentrant, so helpers that run while it is held (connectToCall,
     * disconnectInternal, publishState) never lock it again. Anything that needs the lock from
     * inside a locked section is launched on the scope instead.
     */
    internal val mutex = Mutex()
    /**
     * Listeners are held weakly, so a caller must keep its own strong reference to the lambda or
     * it stops being called once collected. Cleared references are pruned whenever state is
     * published or a listener is removed.
     */
    private val listeners = CopyOnWriteArrayList<WeakReference<(NativeCallSessionState?) -> Unit>>()
    /**
     * Holds the last published session state, or null when no call is active. publishState and
     * disconnectInternal are the only writers.
     */
    internal val sessionFlow = MutableStateFlow<NativeCallSessionState?>(null)

    private var appContext: Context? = null
    private var scope: CoroutineScope? = null
    private var api: NativeCallApi? = null
    internal var currentCall: NativeCallSnapshot? = null
    internal var room: Room? = null
    private var roomEventsJob: Job? = null
    private var roomDiagnostics: NativeCallDiagnostics? = null
    private var roomReconnectJob: Job? = null
    private var microphoneContinuityJob: Job? = null
    internal var stableRecoveryJob: Job? = null
    /**
     * Attempt counter handed to the recovery runner so successive reconnects continue the count;
     * resetAfterStableRecovery sets it back to 0 after 30 stable seconds.
     */
    internal var roomReconnectAttempts: Int = 0
    /**
     * Renderers are held weakly so a destroyed view is not kept alive; each sync function
     * re-attaches the surviving ones when the track changes.
     */
    private var localRenderers = CopyOnWriteArrayList<WeakReference<SurfaceViewRenderer>>()
    private var remoteRenderers = CopyOnWriteArrayList<WeakReference<SurfaceViewRenderer>>()
    private var localVideoTrack: LocalVideoTrack? = null
    private var featuredRemoteTrack: VideoTrack? = null
    private val screenShareManager = NativeScreenShareManager()
    private val audioDeviceCallbackHandler = Handler(Looper.getMainLooper())
    /**
     * Set only after registration succeeds, so a failed registration is tried again on the next
     * registerAudioDeviceCallback call.
     */
    private var audioDeviceCallbackRegistered: Boolean = false
    private var audioDevicePublishRunnable: Runnable? = null
    /**
     * Empty means no route has been chosen yet; readers then fall back to the current system route
     * or to resolveDefaultAudioRoute. releaseAudioSession resets it to empty.
     */
    internal var selectedAudioOutput: String = ""
    /**
     * Last routing or audio-session error message, empty when the last attempt succeeded; it is
     * copied into every published state and route info.
     */
    private var audioRouteError: String = ""
    /**
     * Takes the values "none", "gained" or "lost"; the microphone watchdog reconfigures the
     * session whenever it is not "gained".
     */
    internal var audioFocusState: String = "none"
    /**
     * Generation returned by the foreground-service controller for the current acquisition; 0
     * means none, and updateForegroundService refuses to update while it is 0 or below.
     */
    internal var foregroundServiceGeneration: Int = 0
    /**
     * -1 means no foreground start is waiting for a retry. Otherwise it holds the eligibility
     * signal version seen when the start failed, so a retry happens only after a newer signal
     * arrives.
     */
    internal var foregroundServiceRetrySignalVersion: Long = -1L
    private var screenSharePublishingState: NativeCallScreenSharePublishingState? = null
    /**
     * Called by NativeCallForegroundEligibility with a new signal version; the retry is launched
     * on the scope because it needs the mutex. Before initialize the scope is null and the signal
     * is dropped.
     */
    private val foregroundServiceRetryListener: (Long) -> Unit = { signalVersion ->
        scope?.launch { foregroundServiceRetry(signalVersion) }
        Unit
    }

    fun stateFlow(): StateFlow<NativeCallSessionState?> = sessionFlow.asStateFlow()

    fun currentState(): NativeCallSessionState? = sessionFlow.value

    fun recordScreenSharePermissionRequest(callId: String, captureMode: String, permissionApi: String) {
        // Only computed for the log line; the actual capture decision is made in
        // setScreenShareEnabled.
        val defaultDisplayOnly = NativeScreenShareCapturePolicy.shouldRequestDefaultDisplayOnly(
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER,
        )
        Log.d(
            TAG,
            "screen-share permission request callId=${callId.trim()} captureMode=$captureMode" +
                " permissionApi=$permissionApi defaultDisplayOnly=$defaultDisplayOnly" +
                " sdk=${Build.VERSION.SDK_INT} manufacturer=${Build.MANUFACTURER}",
        )
    }

    fun initialize(context: Context) {
        // Idempotent: every call after the first returns here, so the entry points can call it
        // freely.
        if (appContext != null) return
        // The application context is stored, not the passed one, so an Activity passed here is not
        // retained by this singleton.
        appContext = context.applicationContext
        // SupervisorJob keeps one failing child (for example a room event collector) from
        // cancelling the others. Main.immediate runs launched work on the main thread, without a
        // re-dispatch when the caller is already there.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        api = NativeCallApi(context.applicationContext)
        registerAudioDeviceCallback(context.applicationContext)
        NativeCallForegroundEligibility.addRetrySignalListener(foregroundServiceRetryListener)
        // Restores the persisted active call only when the background call host is not enabled;
        // the restore runs asynchronously and its failures are ignored by restoreActiveCall.
        if (!BackgroundCallHost.enabled(context)) {
            NativeCallRuntimeStore.readActiveCallId(context.applicationContext)?.let { callId ->
                scope?.launch { restoreActiveCall(callId) }
            }
        }
    }

    /**
     * Device add/remove events only schedule a debounced republish, so the published list of
     * outputs follows plugging and unplugging headsets or Bluetooth devices.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            scheduleAudioDeviceStatePublish("added")
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            scheduleAudioDeviceStatePublish("removed")
        }
    }

    fun addListener(listener: (NativeCallSessionState?) -> Unit) {
        // The new listener is called straight away with the current value, so it does not have to
        // wait for the next change; that value is null when no call is active.
        listeners.add(WeakReference(listener))
        listener(sessionFlow.value)
    }

    fun removeListener(listener: (NativeCallSessionState?) -> Unit) {
        // Cleared references are dropped together with the matching listener; identity comparison
        // means an equal but different lambda instance is kept.
        listeners.removeAll { ref -> ref.get() == null || ref.get() === listener }
    }

    fun bindLocalRenderer(renderer: SurfaceViewRenderer) {
        // Binding is ignored while there is no room, because initVideoRenderer needs one; the view
        // has to bind again after a call connects.
        val currentRoom = room ?: return
        currentRoom.initVideoRenderer(renderer)
        localRenderers.add(WeakReference(renderer))
        // Attaches to the current track straight away; later track changes are picked up by
        // syncLocalTrack through localRenderers.
        localVideoTrack?.addRenderer(renderer)
    }

    fun bindRemoteRenderer(renderer: SurfaceViewRenderer) {
        val currentRoom = room ?: return
        currentRoom.initVideoRenderer(renderer)
        remoteRenderers.add(WeakReference(renderer))
        // syncFeaturedRemoteTrack later moves the renderer if the featured remote track changes.
        featuredRemoteTrack?.addRenderer(renderer)
    }

    fun unbindLocalRenderer(renderer: SurfaceViewRenderer) {
        localVideoTrack?.removeRenderer(renderer)
        // Removal also prunes collected renderers from the list.
        localRenderers.removeAll { it.get() == null || it.get() === renderer }
    }

    fun unbindRemoteRenderer(renderer: SurfaceViewRenderer) {
        featuredRemoteTrack?.removeRenderer(renderer)
        remoteRenderers.removeAll { it.get() == null || it.get() === renderer }
    }

    suspend fun startOrAttachCall(
        callId: String,
        restoration: Boolean = false,
    ) {
        // initialize is a no-op after the first call, but requireContext throws if the manager was
        // never initialized.
        initialize(requireContext())
        mutex.withLock {
            val snapshot = apiOrThrow().getCall(callId)
            // Connects only when the server already reports this device as joined and a join token
            // is present. Otherwise the snapshot is published with phase "can_join" or "idle", and
            // joined is false.
            if (snapshot.joinToken.isNotBlank() && snapshot.currentDeviceState == "joined") {
                connectToCall(
                    snapshot,
                    initialForegroundServiceOwner = if (restoration) {
                        // A restored call takes the foreground service under the restoration owner
                        // token; connectToCall then swaps it for the regular manager owner.
                        restorationForegroundServiceOwner(snapshot.id)
                    } else {
                        foregroundServiceOwner(snapshot.id)
                    },
                )
            } else {
                currentCall = snapshot
                publishState(
                    snapshot,
                    if (snapshot.currentDeviceState == "can_join") "can_join" else "idle",
                    false,
                )
            }
        }
    }

    suspend fun answerCall(callId: String, videoEnabled: Boolean) {
        initialize(requireContext())
        mutex.withLock {
            // The answer request returns the snapshot with the join token, which connectToCall
            // uses directly without a second fetch.
            val snapshot = apiOrThrow().answerCall(callId, videoEnabled)
            connectToCall(snapshot)
        }
    }

    suspend fun leaveCall(callId: String) {
        initialize(requireContext())
        mutex.withLock {
            // A failed server leave is ignored, so local teardown still happens; the user is never
            // left in a room after pressing leave.
            runCatching {
                apiOrThrow().leaveCall(callId)
            }
            disconnectInternal("left")
        }
    }

    suspend fun setMicrophoneMuted(callId: String, muted: Boolean) {
        mutex.withLock {
            // Without an active room there is nothing to mute or report.
            val activeRoom = room ?: return@withLock
            // The local track is changed before the server request. If updateParticipant throws,
            // the exception leaves the lock, the local change stays applied and no new state is
            // published.
            syncLocalMicrophoneEnabled(activeRoom, !muted)
            val snapshot = apiOrThrow().updateParticipant(callId, muted)
            currentCall = snapshot
            publishState(
                snapshot,
                sessionFlow.value?.phase ?: "joined",
                true,
            )
        }
    }

    suspend fun selectAudioOutput(callId: String, route: String): NativeCallAudioDeviceRouteInfo = selectAudioDevice(callId, route)

    suspend fun selectAudioDevice(callId: String, route: String): NativeCallAudioDeviceRouteInfo = mutex.withLock {
        // Falls back to a server fetch only when no call is held; a call id other than the held
        // one returns route info without changing the route.
        val snapshot = currentCall ?: apiOrThrow().getCall(callId)
        if (snapshot.id != callId) {
            return@withLock getAudioDeviceRouteInfo(route)
        }
        // Unknown or blank route names become the default route for the call kind; for example
        // "force_speaker" becomes "speaker" and "default" on a video call with no headset becomes
        // "speaker".
        val requestedRoute = normalizeAudioRoute(route).ifBlank { resolveDefaultAudioRoute(snapshot.kind) }
        applyAudioRoute(requestedRoute)
        // Wait up to 5 seconds for the system to report the requested route.
        val deadline = SystemClock.elapsedRealtime() + 5_000
        // Polls every 100 ms, so up to about 50 checks within 5 seconds. It stops early if
        // applyAudioRoute recorded an error or the system reports the requested route.
        while (audioRouteError.isBlank() && getAudioDeviceRouteInfo(requestedRoute).currentAudioOutput != requestedRoute && SystemClock.elapsedRealtime() < deadline) {
            delay(100)
        }
        // Records a timeout only when no other error is present, so a routing error from
        // applyAudioRoute is not overwritten.
        if (audioRouteError.isBlank() && getAudioDeviceRouteInfo(requestedRoute).currentAudioOutput != requestedRoute) {
            audioRouteError = "Audio route confirmation timed out"
        }
        val info = getAudioDeviceRouteInfo(requestedRoute)
        // Published so listeners see the new route or the error; joined is kept only when the
        // current state already says joined.
        publishState(snapshot, sessionFlow.value?.phase ?: "joined", sessionFlow.value?.joined == true)
        info
    }

    fun getAudioRouteInfo(): Map<String, Any?> {
        // Before initialize there is no AudioManager, so a fixed earpiece and speaker list with an
        // empty current route is returned.
        val context = appContext ?: return mapOf(
            "availableAudioOutputs" to listOf("earpiece", "speaker"),
            "currentAudioOutput" to "",
            "audioRouteError" to audioRouteError,
        )
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentRoute = resolveCurrentAudioRoute(audioManager)
        // The communication device exists only on API 31 and above; on older versions the
        // Bluetooth and headset labels always use the fixed text.
        val currentCommDevice =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.communicationDevice else null
        val devices = availableAudioOutputs().map { type ->
            val label = when (type) {
                "bluetooth", "headset" -> if (currentCommDevice != null && normalizeAudioDeviceType(currentCommDevice.type) == type) {
                    currentCommDevice.productName.toString()
                } else {
                    when (type) {
                        "bluetooth" -> "Bluetooth (устройство выбирает система)"
                        "headset" -> "Проводная гарнитура"
                        else -> "Проводная гарнитура"
                    }
                }
                "speaker" -> "Громкая связь"
                "earpiece" -> "Разговорный динамик"
                else -> "Проводная гарнитура"
            }
            mapOf(
                "id" to type,
                "type" to type,
                "label" to label,
            )
        }
        // The display name is taken from the entry whose type equals the current route, or empty
        // when the current route is not listed.
        val currentDeviceLabel = devices.firstOrNull { it["type"] == currentRoute }?.get("label").orEmpty()
        return mapOf(
            "availableAudioOutputs" to availableAudioOutputs(),
            "devices" to devices,
            "currentAudioOutput" to currentRoute,
            "currentAudioDeviceId" to currentRoute,
            "currentAudioOutputName" to currentDeviceLabel,
            "audioSessionMode" to when (audioManager.mode) {
                AudioManager.MODE_RINGTONE -> "ringing"
                AudioManager.MODE_IN_CALL -> "in_call"
                AudioManager.MODE_IN_COMMUNICATION -> "in_communication"
                AudioManager.MODE_NORMAL -> "normal"
                else -> "other"
            },
            "systemMicrophoneMuted" to audioManager.isMicrophoneMute,
            "audioOutputVolume" to (
                audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL).toDouble() /
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL).coerceAtLeast(1)
                ),
            "microphonePermission" to if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) "granted" else "denied",
            "currentAudioInput" to "",
            "currentAudioInputName" to "",
            "audioRouteError" to audioRouteError,
        )
    }

    fun getAudioDeviceRouteInfo(requestedAudioDevice: String = selectedAudioOutput): NativeCallAudioDeviceRouteInfo {
        // Before initialize the requested and stored values are returned with an empty current
        // route and the default two-output list.
        val context = appContext ?: return NativeCallAudioDeviceRouteInfo(
            requestedAudioDevice,
            selectedAudioOutput,
            "",
            "",
            listOf("earpiece", "speaker"),
            listOf("earpiece", "speaker"),
            audioRouteError,
            audioRouteError,
        )
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val available = availableAudioOutputs()
        val current = resolveCurrentAudioRoute(audioManager)
        // selected falls back to the route the system is actually using when nothing has been
        // chosen yet.
        val selected = selectedAudioOutput.ifBlank { current }
        return NativeCallAudioDeviceRouteInfo(
            requestedAudioDevice,
            selected,
            current,
            "",
            available,
            available,
            audioRouteError,
            audioRouteError,
        )
    }

    suspend fun setCameraEnabled(callId: String, enabled: Boolean) {
        mutex.withLock {
            // The return exits setCameraEnabled entirely; withLock is inline, so the mutex is
            // still released.
            val activeRoom = room ?: return
            val activeCall = currentCall ?: apiOrThrow().getCall(callId)
            val requestedCameraEnabled = if (enabled) {
                // Enabling reports false when there is no camera or LiveKit refuses, and the
                // server is then told the camera is off, so both sides agree.
                tryEnableCamera(activeRoom, activeCall)
            } else {
                runCatching { activeRoom.localParticipant.setCameraEnabled(false) }
                    .onFailure {
                        Log.w(
                            TAG,
                            "disable camera failed callId=${activeCall.id} error=${it.message}",
                            it
                        )
                    }
                // Disabling always reports false to the server, even when disabling the local
                // track failed.
                false
            }
            val updated = apiOrThrow().updateParticipant(
                callId,
                cameraMuted = !requestedCameraEnabled,
                videoEnabled = requestedCameraEnabled
            )
            currentCall = updated
            // A camera change can replace the local video track, so renderers are re-attached
            // before the state is published.
            syncLocalTrack()
            val current = sessionFlow.value
            publishState(updated, current?.phase ?: "joined", true)
        }
    }

    suspend fun setScreenShareEnabled(
        callId: String,
        enabled: Boolean,
        mediaProjectionPermissionResultData: Intent? = null
    ): NativeCallScreenSharePublishingState {
        return mutex.withLock {
            val normalizedCallId = callId.trim()
            // The device cannot capture the screen at all: report the capability state and stop here.
            if (enabled && !NativeScreenShareCapturePolicy.canStartScreenShare(Build.VERSION.SDK_INT, Build.MANUFACTURER)) {
                val guarded = NativeCallExecutionPolicy.nativeScreenSharePublishingCapabilityForSdk(
                    normalizedCallId,
                    Build.VERSION.SDK_INT,
                    Build.MANUFACTURER
                )
                screenSharePublishingState = guarded
                val activeCall = currentCall?.takeIf { it.id == normalizedCallId }
                if (activeCall != null) {
                    val current = sessionFlow.value
                    publishState(activeCall, current?.phase ?: "joined", current?.joined == true)
                }
                return@withLock guarded
            }
            val activeCall = currentCall?.takeIf { it.id == normalizedCallId }
            val activeRoom = room
            // Whether a screen-share publication already exists decides both the pending state and
            // how stopScreenShare reports a failure.
            val isPublished = activeRoom?.localParticipant?.getTrackPublication(Track.Source.SCREEN_SHARE) != null
            val pendingState = screenShareManager.pendingState(normalizedCallId, enabled, isPublished)
            // The pending state is published before any capture work, so the UI can show progress;
            // the final state replaces it below.
            screenSharePublishingState = pendingState
            if (activeCall != null) {
                val current = sessionFlow.value
                publishState(activeCall, current?.phase ?: "joined", current?.joined == true)
            }
            // The screen-share manager decides from these inputs whether execution may proceed;
            // executorReady is always true here.
            val state = screenShareManager.setEnabled(
                NativeScreenShareExecutionInput(
                    callId = normalizedCallId,
                    desiredEnabled = enabled,
                    activeRoomAvailable = activeRoom != null,
                    publicationPresent = isPublished,
                    projectionPermissionAvailable = mediaProjectionPermissionResultData != null,
                    executorReady = true
                )
            )
            // Without a room, or when the manager rejects the request, its state is the final
            // answer and no capture or stop is attempted.
            if (activeRoom == null || state.status == "failed") {
                screenSharePublishingState = state
                if (activeCall != null) {
                    val current = sessionFlow.value
                    publishState(activeCall, current?.phase ?: "joined", current?.joined == true)
                }
                return@withLock state
            }
            val finalState = if (enabled) {
                // A missing projection permission result is handled inside publishScreenShare as a
                // failed state, not as an exception.
                publishScreenShare(normalizedCallId, activeRoom, mediaProjectionPermissionResultData)
            } else {
                stopScreenShare(normalizedCallId, activeRoom, isPublished)
            }
            screenSharePublishingState = finalState
            Log.w(
                TAG,
                "native screen-share publishing guarded callId=$normalizedCallId desiredEnabled=$enabled status=${finalState.status} reason=${finalState.reason} failureReason=${finalState.failureReason}"
            )
            if (activeCall != null) {
                val current = sessionFlow.value
                publishState(activeCall, current?.phase ?: "joined", current?.joined == true)
            }
            finalState
        }
    }

  suspend fun setScreenSharePermissionDenied(callId: String): NativeCallScreenSharePublishingState =
    mutex.withLock {
      val normalizedCallId = callId.trim()
      // Records the denial for this call and republishes only if it is the held call.
      val denied = screenShareManager.permissionDenied(normalizedCallId)
      screenSharePublishingState = denied
      val call = currentCall?.takeIf { it.id == normalizedCallId }
      if (call != null) {
        val currentState = sessionFlow.value
        publishState(call, currentState?.phase ?: "joined", currentState?.joined == true)
      }
      denied
    }

  suspend fun setScreenSharePermissionRequestUnavailable(callId: String): NativeCallScreenSharePublishingState =
    mutex.withLock {
      val normalizedCallId = callId.trim()
      // Same flow as a denial, using the manager's request-unavailable state.
      val unavailable = screenShareManager.permissionRequestUnavailable(normalizedCallId)
      screenSharePublishingState = unavailable
      val call = currentCall?.takeIf { it.id == normalizedCallId }
      if (call != null) {
        val currentState = sessionFlow.value
        publishState(call, currentState?.phase ?: "joined", currentState?.joined == true)
      }
      unavailable
    }

  /**
   * Runs without the mutex and can overwrite the stored state with the capability state when the
   * device cannot share its screen.
   */
  fun getScreenShareState(callId: String): NativeCallScreenSharePublishingState {
    val normalizedCallId = callId.trim()
    if (!NativeScreenShareCapturePolicy.canStartScreenShare(Build.VERSION.SDK_INT, Build.MANUFACTURER)) {
      return NativeCallExecutionPolicy
        .nativeScreenSharePublishingCapabilityForSdk(
          callId = normalizedCallId,
          sdkInt = Build.VERSION.SDK_INT,
          manufacturer = Build.MANUFACTURER,
        ).also { capability ->
          screenSharePublishingState = capability
        }
    }
    // A stored state is returned only if it belongs to the asked call id; otherwise the device
    // capability state is built fresh without being stored.
    screenSharePublishingState
      ?.takeIf { it.callId == normalizedCallId }
      ?.let { return it }
    return NativeCallExecutionPolicy.nativeScreenSharePublishingCapabilityForSdk(
      callId = normalizedCallId,
      sdkInt = Build.VERSION.SDK_INT,
      manufacturer = Build.MANUFACTURER,
    )
  }

  suspend fun flipCamera() {
    mutex.withLock {
      // No-op without a local camera track, for example on audio calls or when the camera failed
      // to enable.
      val track = localVideoTrack ?: return
      track.switchCamera()
    }
  }

  /**
   * Must be called with the mutex held. It replaces any previous room and takes the foreground
   * service before touching audio or media; on a foreground failure it stops with a "failed" state
   * and leaves currentCall set for retryDeferredMediaActivation.
   */
  private suspend fun connectToCall(
    call: NativeCallSnapshot,
    initialForegroundServiceOwner: String = foregroundServiceOwner(call.id),
  ) {
    val activeApi = apiOrThrow()
    val config = activeApi.getCallConfig()
    Log.d(
      TAG,
      "connectToCall callId=${call.id} kind=${call.kind} currentDeviceState=${call.currentDeviceState} joinTokenPresent=${call.joinToken.isNotBlank()}",
    )
    publishState(call, "joining", false)
    // The id is persisted before connecting, so initialize can restore the call if the process
    // restarts mid-join.
    NativeCallRuntimeStore.persistActiveCallId(requireContext(), call.id)

    // Обеспечиваем отсутствие старой комнаты перед новым подключением.
    disconnectRoomOnly()

    // Set only after disconnectRoomOnly, so screen-share cleanup in that function still targets
    // the previous call's id.
    currentCall = call

    var foregroundStart = acquireForegroundService(call, "joining", initialForegroundServiceOwner)
    // The regular owner token is rebuilt here; it differs from the initial one only when a
    // restoration or watchdog token was passed in.
    val refreshedForegroundServiceOwner = foregroundServiceOwner(call.id)
    // Если владелец службы сменился, захватываем службу под новым владельцем и освобождаем прежнюю.
    if (foregroundStart.ok && initialForegroundServiceOwner != refreshedForegroundServiceOwner) {
      val refreshedForegroundStart =
        acquireForegroundService(call, "joining", refreshedForegroundServiceOwner)
      if (refreshedForegroundStart.ok) {
        ActiveCallForegroundServiceController.release(
          requireContext(),
          call.id,
          initialForegroundServiceOwner,
          foregroundStart.generation,
        )
        foregroundStart = refreshedForegroundStart
      }
    }
    foregroundServiceGeneration = foregroundStart.generation
    if (!foregroundStart.ok) {
      // Stores the current eligibility signal version, so only a newer signal triggers
      // retryDeferredMediaActivation for this call.
      foregroundServiceRetrySignalVersion = NativeCallForegroundEligibility.retrySignalVersion()
      publishState(
        call,
        "failed",
        false,
        foregroundStart.errorMessage.ifBlank { "Не удалось запустить службу звонка." },
      )
      return
    }
    // -1 clears any pending retry once the service runs.
    foregroundServiceRetrySignalVersion = -1L
    configureAudioSession()
    // Audio focus and route are set before the room connects, so the first audio already goes to
    // the chosen output.
    applyAudioRoute(resolveDefaultAudioRoute(call.kind))

    val livekitRoom = LiveKit.create(requireContext())
    livekitRoom.localParticipant.audioTrackPublishDefaults =
      AudioTrackPublishDefaults(audioBitrate = AudioPresets.SPEECH.maxBitrate)
    room = livekitRoom
    // The diagnostics object watches this specific room; its quality callbacks republish state,
    // and republishQualityState ignores them once the room has been replaced.
    roomDiagnostics =
      NativeCallDiagnostics(
        context = requireContext(),
        room = livekitRoom,
        callId = call.id,
        initial = config.reliability,
        onQualityChanged = {
          scopeOrThrow().launch {
            republishQualityState(livekitRoom)
          }
          Unit
        },
      )
    // The collector is started before connect, so the Connected event is not missed; it publishes
    // the "joined" phase.
    roomEventsJob = scopeOrThrow().launch { observeRoomEvents(livekitRoom, call) }

    livekitRoom.connect(
      url = config.livekitUrl,
      token = call.joinToken,
      options = ConnectOptions(autoSubscribe = true, audio = false, video = false),
    )

    // Can throw when no microphone publication appears even after one republish; the exception
    // leaves connectToCall with the room already set.
    syncLocalMicrophoneEnabled(livekitRoom, true)

    // Replaces any previous watchdog; it runs every 2 seconds until disconnectRoomOnly cancels it.
    startMicrophoneContinuityWatchdog(call.id)

    if (call.kind == "video") {
      val cameraEnabled = tryEnableCamera(livekitRoom, call)
      // On success the server already knows video is on from the answer or join, so nothing else
      // is sent.
      if (cameraEnabled) {
        return
      }
      // При ошибке обновления участника сохраняем исходный снимок звонка.
      val updatedCall =
        runCatching {
          apiOrThrow().updateParticipant(
            callId = call.id,
            microphoneMuted = false,
            videoEnabled = false,
          )
        }.getOrDefault(call)
      currentCall = updatedCall
      val currentState = sessionFlow.value
      publishState(updatedCall, currentState?.phase ?: "joined", true)
    }
  }

  /**
   * Called from foreground-eligibility signals. It reconnects only a call that has no room, whose
   * foreground start failed under an older signal and whose foreground service still is not
   * running.
   */
  internal suspend fun retryDeferredMediaActivation(retrySignalVersion: Long) {
    mutex.withLock {
      val call = currentCall ?: return
      if (room != null) {
        return
      }
      // Only retry once per new signal, and only after a signal version has been recorded.
      if (foregroundServiceRetrySignalVersion < 0L || foregroundServiceRetrySignalVersion == retrySignalVersion) {
        return
      }
      if (ActiveCallForegroundServiceController.isForegroundForCall(call.id)) {
        return
      }
      // Recorded before connecting, so a second delivery of the same signal is ignored even if
      // this attempt fails again.
      foregroundServiceRetrySignalVersion = retrySignalVersion
      Log.i(
        TAG,
        "retrying deferred media activation after native eligibility signal call=${ActiveCallServiceTelemetry.hashCallId(call.id)} signal=$retrySignalVersion",
      )
      // Uses the watchdog owner token; connectToCall swaps it for the regular manager token after
      // acquiring.
      connectToCall(call, watchdogForegroundServiceOwner(call.id))
    }
  }

  private fun startMicrophoneContinuityWatchdog(callId: String) {
    // Cancels the previous watchdog, so only one loop runs per manager.
    microphoneContinuityJob?.cancel()
    microphoneContinuityJob = scopeOrThrow().launch {
      runMicrophoneContinuityWatchdog(callId)
    }
  }

  private suspend fun tryEnableCamera(activeRoom: Room, call: NativeCallSnapshot): Boolean {
    // Devices without any camera feature report false without asking LiveKit.
    if (!hasUsableCamera()) {
      Log.w(TAG, "camera unavailable callId=${call.id} reason=no_camera_device")
      return false
    }

    return runCatching {
      activeRoom.localParticipant.setCameraEnabled(true)
    }.onFailure { error ->
      Log.w(TAG, "enable camera failed callId=${call.id} error=${error.message}", error)
    }.isSuccess
  }

  private fun hasUsableCamera(): Boolean {
    return runCatching {
      // A lookup failure counts as no camera.
      requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }.getOrDefault(false)
  }

  internal fun armStableRecoveryReset(activeRoom: Room) {
    // Each call restarts the 30-second stability timer, so only the latest connect or reconnect
    // counts.
    stableRecoveryJob?.cancel()
    stableRecoveryJob = scopeOrThrow().launch {
      resetAfterStableRecovery(activeRoom)
    }
  }

  /**
   * Called from the room event collector, outside the mutex. It ignores events from rooms that are
   * no longer current and events that arrive while a reconnect job is already active.
   */
  internal fun handleRecoverableRoomDisconnect(
    sourceRoom: Room?,
    callId: String,
    reason: String?,
    error: String,
  ) {
    if (sourceRoom !== room || roomReconnectJob?.isActive == true) {
      return
    }

    val call = currentCall?.takeIf { it.id == callId } ?: return
    if (!isRecoverableNativeRoomDisconnect(call)) {
      // An unrecoverable failure before connecting shows "failed", while any other unrecoverable
      // disconnect shows "ended"; in both cases the foreground service is terminated but
      // currentCall is kept.
      val phase = if (reason == "failed_to_connect") "failed" else "ended"
      publishState(call, phase, joined = false, error = error)
      ActiveCallForegroundServiceController.terminate(requireContext(), call.id)
      return
    }

    // The foreground notification is switched to reconnecting before the job starts, so the
    // service reflects the outage.
    updateForegroundService(call, "reconnecting")
    publishState(call, "reconnecting", true)
    roomReconnectJob = scopeOrThrow().launch {
      reconnectRecoverableRoom(callId)
    }
  }

  internal fun isRecoverableNativeRoomDisconnect(call: NativeCallSnapshot): Boolean {
    // Recoverable only while the server snapshot says this device is joined with a usable token
    // and the call has not reached a final status.
    return call.id.isNotBlank() &&
      call.joinToken.isNotBlank() &&
      call.currentDeviceState == "joined" &&
      call.status != "ended" &&
      call.status != "declined" &&
      call.status != "cancelled" &&
      call.status != "missed"
  }

  internal fun syncLocalTrack() {
    val activeRoom = room ?: return
    // Takes the first camera publication that carries a local video track; screen-share tracks are
    // never shown as the local preview.
    val videoTrack = activeRoom.localParticipant.videoTrackPublications
      .firstOrNull { (publication, track) ->
        publication.source == Track.Source.CAMERA && track is LocalVideoTrack
      }
      ?.second as? LocalVideoTrack

    val current = localVideoTrack
    // Identity comparison skips renderer churn when the track object has not changed.
    if (current === videoTrack) {
      return
    }

    // Renderers are detached from the old track before being attached to the new one, so a view
    // never shows two tracks.
    current?.let { track ->
      localRenderers.forEach { ref -> ref.get()?.let(track::removeRenderer) }
    }

    localVideoTrack = videoTrack
    videoTrack?.let { track ->
      localRenderers.forEach { ref -> ref.get()?.let(track::addRenderer) }
    }
  }

  internal fun syncFeaturedRemoteTrack() {
    val activeRoom = room ?: return
    // Collects the video publications of every remote participant in map iteration order.
    val publications = activeRoom.remoteParticipants.values
      .asSequence()
      .flatMap { participant -> participant.videoTrackPublications.asSequence() }
      .toList()
    val screenShare = publications
      .firstOrNull { (publication, track) ->
        publication.source == Track.Source.SCREEN_SHARE && track is VideoTrack
      }
      ?.second as? VideoTrack
    val camera = publications
      .firstOrNull { (publication, track) ->
        publication.source == Track.Source.CAMERA && track is VideoTrack
      }
      ?.second as? VideoTrack
    // A remote screen share is featured over any camera; for example, a participant sharing a
    // screen while another shows a camera features the screen share.
    val next = screenShare ?: camera

    Log.d(TAG, "syncFeaturedRemoteTrack remoteParticipants=${activeRoom.remoteParticipants.size} hasTrack=${next != null} hasScreenShare=${screenShare != null}")

    val current = featuredRemoteTrack
    if (current === next) {
      return
    }

    // Same detach-then-attach swap as syncLocalTrack, applied to the remote renderers.
    current?.let { track ->
      remoteRenderers.forEach { ref -> ref.get()?.let(track::removeRenderer) }
    }

    featuredRemoteTrack = next
    next?.let { track ->
      remoteRenderers.forEach { ref -> ref.get()?.let(track::addRenderer) }
    }
  }

  private suspend fun publishScreenShare(
    callId: String,
    activeRoom: Room,
    mediaProjectionPermissionResultData: Intent?,
  ): NativeCallScreenSharePublishingState {
    if (mediaProjectionPermissionResultData == null) {
      // No projection result means capture cannot start; a failed state with the
      // missing-permission reason is returned without touching the room.
      return NativeCallExecutionPolicy.nativeScreenSharePublishingState(
        callId = callId,
        desiredEnabled = true,
        publishing = true,
        supported = true,
        failureReason = NativeScreenShareFailureReason.PROJECTION_PERMISSION_MISSING,
      )
    }

    return runCatching {
      val participant = activeRoom.localParticipant
      val screenCaptureParams = ScreenCaptureParams(
        mediaProjectionPermissionResultData,
        onStop = {
          scope?.launch {
            handleScreenShareStopped(callId)
          }
        },
      )
      participant.setScreenShareEnabled(true, screenCaptureParams)
      // Success is judged by the publication actually existing after the enable call returns.
      val published = activeRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) != null
      screenShareManager.published(callId, published)
    }.onFailure { error ->
      Log.w(TAG, "publish screen-share failed callId=$callId error=${error.message}", error)
    }.getOrElse { error ->
      screenShareManager.publishFailed(callId, error)
    }
  }

    private suspend fun stopScreenShare(
        callId: String,
        activeRoom: Room,
        publicationPresent: Boolean,
    ): NativeCallScreenSharePublishingState = runCatching {
        // A failing stop reports through stopFailed, which receives whether a publication existed
        // before the attempt.
        activeRoom.localParticipant.setScreenShareEnabled(false)
        screenShareManager.stopped(callId)
    }.getOrElse { error ->
        Log.w(TAG, "stop screen-share failed callId=$callId error=${error.message}", error)
        screenShareManager.stopFailed(callId, publicationPresent, error)
    }

    internal suspend fun handleScreenShareProjectionStopped(callId: String) = mutex.withLock {
        val normalizedCallId = callId.trim()
        // Stops for a different or missing call are ignored.
        val call = currentCall?.takeIf { it.id == normalizedCallId } ?: return@withLock
        screenSharePublishingState = screenShareManager.stopped(normalizedCallId)
        val existing = sessionFlow.value
        publishState(call = call, phase = existing?.phase ?: "joined", joined = existing?.joined == true)
    }

    internal fun publishState(
        call: NativeCallSnapshot,
        phase: String,
        joined: Boolean,
        error: String = "",
    ) {
        // Every publish also replaces the held snapshot, so later operations see the newest server
        // data.
        currentCall = call
        // Ringback keeps playing only for a ringing call this device has joined, and stops on any
        // other status or device state, and on the failed and ended phases.
        if (call.status != "ringing" || call.currentDeviceState != "joined" || phase == "failed" || phase == "ended") {
            CallRingback.end(call.id)
        }
        // Mute and camera flags come from this device's endpoint; without one both read as false.
        val currentEndpoint = call.endpoints.firstOrNull { it.isCurrentDevice }
        val devices = availableAudioOutputs()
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
        // removeAll both notifies live listeners, synchronously on the calling thread, and drops
        // cleared references in one pass.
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
        // Both are set together by initialize, so this path means initialization never finished;
        // any persisted id is still cleared so no restore happens later.
        if (managerScope == null || context == null) {
            context?.let { NativeCallRuntimeStore.persistActiveCallId(it, null) }
            Log.w(TAG, "disconnectAndClear skipped because manager is not initialized")
            return
        }
        // Teardown runs asynchronously under the mutex; errors are logged rather than thrown to
        // the caller.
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
        // A blank id matches nothing, so nothing is cleared.
        if (normalizedCallId.isEmpty()) {
            return
        }
        val managerScope = scope
        val context = appContext
        if (managerScope == null || context == null) {
            // Uninitialized: the persisted id is cleared only if it equals the given call, never
            // for another call.
            if (context != null && NativeCallRuntimeStore.readActiveCallId(context) == normalizedCallId) {
                NativeCallRuntimeStore.persistActiveCallId(context, null)
            }
            Log.w(TAG, "disconnectAndClearIfMatches skipped because manager is not initialized callId=$normalizedCallId")
            return
        }
        managerScope.launch {
            runCatching {
                    mutex.withLock {
                        // A full teardown happens only for the held call; otherwise only a
                        // matching persisted id is cleared, so another active call is not
                        // disturbed.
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

    /**
     * Must run with the mutex held. It ends ringback, stops any reconnect job, drops the room and
     * audio session, clears the persisted id and state, tells listeners about null and terminates
     * the foreground service.
     */
    internal fun disconnectInternal(reason: String) {
        currentCall?.let { call -> CallRingback.end(call.id) }
        roomReconnectJob?.cancel()
        roomReconnectJob = null
        // The id is captured before currentCall is cleared, because the foreground service is
        // terminated by id afterwards; with no call it is empty.
        val activeCallId = currentCall?.id.orEmpty()
        disconnectRoomOnly()

        NativeCallRuntimeStore.persistActiveCallId(requireContext(), null)
        currentCall = null
        screenSharePublishingState = null
        sessionFlow.value = null
        // Listeners get null, so views can close; cleared references are pruned in the same pass.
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
        // Resets to the "no service" and "no pending retry" markers, so the next call starts
        // clean.
        foregroundServiceGeneration = 0
        foregroundServiceRetrySignalVersion = -1L
        Log.d(TAG, "disconnectInternal reason=$reason")
    }

    /**
     * Releases the room and its media but keeps currentCall, so connectToCall can use it to
     * replace a room. Jobs are cancelled before the room goes away, so no stale event or watchdog
     * touches it.
     */
    private fun disconnectRoomOnly() {
        stableRecoveryJob?.cancel()
        stableRecoveryJob = null
        roomDiagnostics?.finish()
        roomDiagnostics = null
        microphoneContinuityJob?.cancel()
        microphoneContinuityJob = null
        // Screen-share state is reset through the manager for the held call, which is still the
        // previous call when called from connectToCall.
        currentCall?.id?.let { callId -> screenSharePublishingState = screenShareManager.cleanup(callId) }
        roomEventsJob?.cancel()
        roomEventsJob = null
        // Renderers are detached before the tracks are dropped, so views stop drawing frames from
        // a released room.
        localVideoTrack?.let { track ->
            localRenderers.forEach { ref -> ref.get()?.let(track::removeRenderer) }
        }
        featuredRemoteTrack?.let { track ->
            remoteRenderers.forEach { ref -> ref.get()?.let(track::removeRenderer) }
        }
        localVideoTrack = null
        featuredRemoteTrack = null
        // disconnect precedes release; the audio session is released last and resets the route,
        // the error and the focus state.
        room?.disconnect()
        room?.release()
        room = null
        releaseAudioSession()
    }

    private fun resolveTitle(call: NativeCallSnapshot): String {
        // A bridge-style room name wins over endpoint titles.
        val bridgePhoneLabel = phoneLabelFromBridgeRoomName(call.roomName)
        if (bridgePhoneLabel.isNotBlank()) {
            return bridgePhoneLabel
        }
        // Prefer a joined remote endpoint, otherwise any remote endpoint.
        val remoteEndpoint = call.endpoints.firstOrNull { !it.isCurrentDevice && it.state == "joined" }
            ?: call.endpoints.firstOrNull { !it.isCurrentDevice }
        remoteEndpoint?.title?.takeIf { it.isNotBlank() }?.let { return it }
        // Falls back to the room name, then to a fixed word when even that is blank.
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
        // The first run of 7 to 15 digits anywhere in the name becomes the label; a bridge name
        // without such a run gives an empty label, and the title falls through.
        val digits = Regex("\\d{7,15}").find(value)?.value.orEmpty()
        return if (digits.isEmpty()) "" else "Phone $digits"
    }

    private fun scopeOrThrow(): CoroutineScope =
        scope ?: error("NativeCallSessionManager is not initialized")

    internal fun apiOrThrow(): NativeCallApi =
        api ?: error("NativeCallSessionManager API is not initialized")

        private fun requireContext(): Context {
                return appContext ?: error("NativeCallSessionManager context is not initialized")
        }


        private fun foregroundServiceMetadata(
                call: NativeCallSnapshot,
                phase: String,
    ): ActiveCallServiceMetadata {
                // Mute and camera flags come from this device's endpoint; the camera counts as on
                // only when video is enabled and the camera is not muted.
                val selfEndpoint = call.endpoints.firstOrNull { it.isCurrentDevice }
                val update = NativeCallExecutionPolicy.serviceUpdateForPhase(
                        callId = call.id,
                        title = resolveTitle(call),
                        phase = phase,
                        microphoneMuted = selfEndpoint?.microphoneMuted == true,
                        cameraEnabled = selfEndpoint?.videoEnabled == true && selfEndpoint.cameraMuted != true,
                )
                return ActiveCallServiceMetadata(
                        title = update.title,
                        body = update.body,
                        state = update.state,
                        microphoneMuted = update.microphoneMuted,
                        cameraEnabled = update.cameraEnabled,
                )
        }

        /**
         * Owner tokens tag who holds the foreground service: the regular manager, a restoration or
         * the watchdog; ids are trimmed, so padded ids map to the same token.
         */
        private fun foregroundServiceOwner(callId: String): String {
                return "native-manager:${callId.trim()}"
        }

        private fun restorationForegroundServiceOwner(callId: String): String {
                return "restoration:${callId.trim()}"
        }

        private fun watchdogForegroundServiceOwner(callId: String): String {
                return "watchdog:${callId.trim()}"
        }

        private suspend fun acquireForegroundService(
                call: NativeCallSnapshot,
                phase: String,
                ownerToken: String = foregroundServiceOwner(call.id),
    ): ActiveCallServiceResult {
                val context = requireContext()
                // The controller returns ok, a generation and an error message; callers store the
                // generation for later updates and releases.
                return ActiveCallForegroundServiceController.acquire(
                        context = context,
                        callId = call.id,
                        ownerToken = ownerToken,
                        metadata = foregroundServiceMetadata(call, phase),
                )
        }

        private fun updateForegroundService(
                call: NativeCallSnapshot,
                phase: String,
    ): ActiveCallServiceResult {
                // A generation of 0 or below means no service is held, for example after
                // disconnectInternal; the controller is then not called.
                val generation = foregroundServiceGeneration
                if (generation <= 0) {
                        return ActiveCallServiceResult(
                                ok = false,
                                state = "stale",
                                callId = call.id,
                                generation = generation,
                                errorCode = "not_active",
                                errorMessage = "Foreground service generation is missing",
                        )
                }
                // Updates always use the regular manager token, so they match the hold after
                // connectToCall's owner swap.
                return ActiveCallForegroundServiceController.update(
                        context = requireContext(),
                        callId = call.id,
                        ownerToken = foregroundServiceOwner(call.id),
                        generation = generation,
                        metadata = foregroundServiceMetadata(call, phase),
                )
        }

        private fun forceSubscribeRemoteParticipants(activeRoom: Room) {
                // Run on connect and on every track or participant event, so newly published
                // tracks get a subscription decision.
                activeRoom.remoteParticipants.values.forEach { participant ->
                        forceSubscribeParticipantTracks(participant)
                }
        }

        private fun forceSubscribeParticipantTracks(participant: RemoteParticipant) {
                participant.trackPublications.values.forEach { publication ->
                        runCatching {
                                // setSubscribed is looked up by reflection on the concrete publication class
                                val setSubscribed = publication.javaClass.methods.firstOrNull {
                                        it.name == "setSubscribed" &&
                                                it.parameterTypes.size == 1 &&
                                                it.parameterTypes[0] == Boolean::class.javaPrimitiveType
                                }
                                if (setSubscribed != null) {
                                        // Diagnostics may turn off a subscription for quality
                                        // reasons; without diagnostics every track is subscribed.
                                        val shouldSubscribe = roomDiagnostics?.quality?.shouldSubscribe(
                                                participant.identity?.value ?: "",
                                                publication.source,
                                        ) ?: true
                                        setSubscribed.invoke(publication, shouldSubscribe)
                                }
                        }.onFailure { error ->
                                Log.w(TAG, "force subscribe failed participant=${participant.identity} error=${error.message}", error)
                        }
                }
        }

        private suspend fun syncLocalMicrophoneEnabled(activeRoom: Room, enabled: Boolean) {
                // Disabling needs no confirmation and returns at once.
                if (!enabled) {
                        activeRoom.localParticipant.setMicrophoneEnabled(false)
                        return
                }

                // If no usable microphone publication appears in time, republish the microphone once.
                activeRoom.localParticipant.setMicrophoneEnabled(true)
                // Waits up to 700 ms for a live microphone publication; if none appears, the
                // microphone is turned off, and after 120 ms back on, with a further 1,300 ms
                // wait. The worst case is a little over 2.1 seconds before this throws.
                if (waitForUsableLocalMicrophone(activeRoom, timeoutMs = 700L)) {
                        return
                }

                Log.w(
                        TAG,
                        "microphone enabled but no usable publication; republishing callId=${currentCall?.id.orEmpty()}",
                )
                activeRoom.localParticipant.setMicrophoneEnabled(false)
                delay(120L)
                activeRoom.localParticipant.setMicrophoneEnabled(true)
                if (!waitForUsableLocalMicrophone(activeRoom, timeoutMs = 1_300L)) {
                        throw IllegalStateException("Микрофон включен, но аудиодорожка не публикуется.")
                }
        }

        private suspend fun waitForUsableLocalMicrophone(activeRoom: Room, timeoutMs: Long): Boolean {
                // Polls every 75 ms, about ten checks for 700 ms, and checks once more after the
                // deadline, so a publication appearing at the last moment still counts.
                val deadline = System.currentTimeMillis() + timeoutMs
                // Comparing the difference with 0 instead of the two times directly stays correct
                // even if the millisecond values wrap.
                while (System.currentTimeMillis() - deadline < 0) {
                        if (hasUsableLocalMicrophone(activeRoom)) {
                                return true
                        }
                        delay(75L)
                }
                return hasUsableLocalMicrophone(activeRoom)
        }

        private fun hasUsableLocalMicrophone(activeRoom: Room): Boolean {
                // A usable microphone is any unmuted audio publication with a track that is not
                // screen-share audio.
                return activeRoom.localParticipant.audioTrackPublications.any { (publication, track) ->
                        publication.source != Track.Source.SCREEN_SHARE_AUDIO &&
                                !publication.muted &&
                                track != null
                }
        }

        private fun configureAudioSession() {
                val context = requireContext()
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                try {
                        // Communication mode is set before focus is requested, so voice-call
                        // routing applies.
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        @Suppress("DEPRECATION")
                        audioManager.requestAudioFocus(
                                null,
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.AUDIOFOCUS_GAIN,
                        )
                        // Focus is recorded as gained once the request returns; its result code is
                        // not checked.
                        audioFocusState = "gained"
                        // Tells ringback that audio is ready for the held call.
                        currentCall?.let { activeCall ->
                                CallRingback.audioReady(
                                        context = context,
                                        callId = activeCall.id,
                                        ready = true,
                                )
                        }
                        Log.d(
                                TAG,
                                "audio session configured outputs=${availableAudioOutputs().joinToString(",")}",
                        )
                } catch (error: Throwable) {
                        // Any failure marks focus as lost, so the microphone watchdog retries the
                        // setup on its next tick.
                        audioRouteError = error.message.orEmpty()
                        audioFocusState = "lost"
                        Log.w(TAG, "configure audio session failed error=${error.message}", error)
                }
        }

        private fun registerAudioDeviceCallback(context: Context) {
                if (audioDeviceCallbackRegistered) return
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                runCatching {
                        // Callbacks arrive on the main looper through the shared handler, the same
                        // one used for the debounced publish.
                        audioManager.registerAudioDeviceCallback(audioDeviceCallback, audioDeviceCallbackHandler)
                        audioDeviceCallbackRegistered = true
                }.onFailure { error ->
                        Log.w(TAG, "register audio device callback failed error=${error.message}", error)
                }
        }

        private fun scheduleAudioDeviceStatePublish(reason: String) {
                // Debounce: a pending publish is cancelled, so a burst of device events within 120
                // ms ends in one publish that logs the last event's reason.
                audioDevicePublishRunnable?.let(audioDeviceCallbackHandler::removeCallbacks)
                val runnable = Runnable {
                        audioDevicePublishRunnable = null
                        // Device changes with no call held are not published.
                        val call = currentCall ?: return@Runnable
                        Log.d(TAG, "audio device callback publish reason=$reason outputs=${availableAudioOutputs().joinToString(",")}")
                        publishState(call, sessionFlow.value?.phase ?: "joined", sessionFlow.value?.joined == true)
                }
                audioDevicePublishRunnable = runnable
                audioDeviceCallbackHandler.postDelayed(runnable, 120L)
        }

        private fun releaseAudioSession() {
                val context = appContext ?: return
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                runCatching {
                        // All resets run in one runCatching; if a step throws, the later steps
                        // (including clearing the error and focus state) are skipped silently.
                        audioManager.isSpeakerphoneOn = false
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                audioManager.clearCommunicationDevice()
                        }
                        selectedAudioOutput = ""
                        audioRouteError = ""
                        audioManager.mode = AudioManager.MODE_NORMAL
                        @Suppress("DEPRECATION")
                        audioManager.abandonAudioFocus(null)
                        audioFocusState = "none"
                }
        }

        private fun isDeviceLocked(): Boolean {
                // Reports unlocked when there is no context or no keyguard service.
                val context = appContext ?: return false
                val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                return keyguard?.isKeyguardLocked == true
        }


        /**
         * Picks a default route: Bluetooth, then a wired headset, then speaker for video or
         * earpiece for audio. For example, a video call with only earpiece and speaker gives
         * "speaker", while an audio call with a Bluetooth headset gives "bluetooth".
         */
        private fun resolveDefaultAudioRoute(kind: String): String {
                val outputs = availableAudioOutputs()
                return when {
                        "bluetooth" in outputs -> "bluetooth"
                        "headset" in outputs -> "headset"
                        kind == "video" && "speaker" in outputs -> "speaker"
                        kind == "video" && "earpiece" in outputs -> "earpiece"
                        "earpiece" in outputs -> "earpiece"
                        "speaker" in outputs -> "speaker"
                        kind == "video" -> "speaker"
                        else -> "earpiece"
                }
        }

        private fun normalizeAudioRoute(route: String): String {
                // Maps caller route names to the four internal routes; "default" and
                // "system_default" resolve to the held call's default, and anything else becomes
                // empty so callers substitute a default.
                return when (route.trim()) {
                        "speaker",
                        "earpiece",
                        "headset",
                        "bluetooth",
                        -> route.trim()
                        "force_speaker" -> "speaker"
                        "system_default",
                        "default",
                        -> resolveDefaultAudioRoute(currentCall?.kind ?: "audio")
                        else -> ""
                }
        }

    private fun availableAudioOutputs(): List<String> {
        val context = appContext ?: return listOf("earpiece", "speaker")
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A linked set removes duplicates and keeps the order in which types are seen; for example
        // two Bluetooth devices give one "bluetooth" entry.
        val outputs = linkedSetOf<String>()
        // On API 31 and above only devices usable for communication count; older versions list
        // every output device.
        val deviceTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.availableCommunicationDevices.map { it.type }
        } else {
            manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        }
        deviceTypes.forEach { type ->
            when (type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> outputs += "earpiece"
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> outputs += "speaker"
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE -> outputs += "headset"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_HEADSET -> outputs += "bluetooth"
            }
        }
        // The speaker is always offered, even when the device list does not report one.
        if (!outputs.contains("speaker")) {
            outputs += "speaker"
        }
        return outputs.toList()
    }

    fun applyAudioRoute(route: String): NativeCallAudioDeviceRouteInfo {
        // Falls back twice to the default route: for an unknown name and for a route with no
        // matching device, for example "bluetooth" with no headset connected.
        var desired = normalizeAudioRoute(route)
        if (desired.isBlank()) {
            desired = resolveDefaultAudioRoute(currentCall?.kind ?: "audio")
        }
        if (!availableAudioOutputs().contains(desired)) {
            desired = resolveDefaultAudioRoute(currentCall?.kind ?: "audio")
        }

        val manager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        runCatching {
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            // On API 31 and above a matching communication device is selected, or the choice is
            // cleared and left to the system when none is found; older versions can only toggle
            // the speakerphone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val targetDevice = findCommunicationDeviceForRoute(manager, desired)
                if (targetDevice != null) {
                    if (!manager.setCommunicationDevice(targetDevice)) {
                        // A refused device selection becomes the stored route error, and the
                        // previously chosen route is kept.
                        throw IllegalStateException("Android did not accept audio route $desired")
                    }
                } else {
                    manager.clearCommunicationDevice()
                }
            } else {
                manager.isSpeakerphoneOn = desired == "speaker"
            }
            selectedAudioOutput = desired
            audioRouteError = ""
            Log.d(TAG, "audio route requested route=$desired")
        }.onFailure { error ->
            audioRouteError = error.message.orEmpty()
            Log.w(TAG, "select audio route failed route=$route error=${error.message}", error)
        }
        // The result always describes the resolved route, whether or not the system accepted it.
        return getAudioDeviceRouteInfo(desired)
    }

    // Returns the first available communication device whose type matches the route, in preference order.
    private fun findCommunicationDeviceForRoute(manager: AudioManager, route: String): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null
        }
        // Bluetooth prefers SCO, then BLE, then A2DP; a wired headset prefers headset, then
        // headphones, then USB; an unknown route has no candidates.
        val deviceTypes = when (route) {
            "speaker" -> listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            "earpiece" -> listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            "bluetooth" -> listOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            )
            "headset" -> listOf(
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE,
            )
            else -> emptyList()
        }
        // The first type in preference order that has an available device wins, even when a later
        // type appears earlier in the system list.
        return deviceTypes
            .asSequence()
            .mapNotNull { type -> manager.availableCommunicationDevices.firstOrNull { it.type == type } }
            .firstOrNull()
    }

    private fun resolveCurrentAudioRoute(manager: AudioManager): String {
        // On API 31 and above the route is the type of the active communication device; with none,
        // or with an unmapped type, it is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return manager.communicationDevice
                ?.type
                ?.let(::normalizeAudioDeviceType)
                .orEmpty()
        }
        return when {
            // Older versions infer the route from audio manager flags, and with no flag set they
            // assume the earpiece.
            manager.isSpeakerphoneOn -> "speaker"
            manager.isBluetoothScoOn -> "bluetooth"
            manager.isWiredHeadsetOn -> "headset"
            manager.isSpeakerphoneOn -> "speaker"
            else -> "earpiece"
        }
    }

    private fun normalizeAudioDeviceType(type: Int): String? {
        // Same grouping as availableAudioOutputs; types outside these groups give null.
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> "headset"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
            else -> null
        }
    }

    private suspend fun foregroundServiceRetry(retrySignalVersion: Long) {
        // Launched from the eligibility listener; the mutex is taken inside
        // retryDeferredMediaActivation.
        retryDeferredMediaActivation(retrySignalVersion)
    }

    // Failures are swallowed; the result is discarded.
    internal suspend fun restoreActiveCall(callId: String) {
      // Restoration passes true, so the restoration foreground owner token is used.
      runCatching { startOrAttachCall(callId, true) }
    }

    private suspend fun republishQualityState(
        nextRoom: Room,
    ) {
        // Quality changes from a replaced room are ignored.
        if (room !== nextRoom) {
            return
        }
        currentCall?.let { activeCall ->
            publishState(activeCall, sessionFlow.value?.phase ?: "joined", sessionFlow.value?.joined == true)
        }
    }

    // Follows the room's events for as long as the collecting coroutine lives.
    private suspend fun observeRoomEvents(
        nextRoom: Room,
        call: NativeCallSnapshot,
    ) {
        nextRoom.events.events.collect { event ->
            when (event) {
                is RoomEvent.Connected -> {
                    // The stability timer starts at each connect, so the reconnect counter clears
                    // after 30 connected seconds.
                    armStableRecoveryReset(nextRoom)
                    // The route is applied again after connecting, keeping the chosen route or
                    // using the default for the call kind.
                    applyAudioRoute(selectedAudioOutput.ifBlank { resolveDefaultAudioRoute((currentCall ?: call).kind) })
                    forceSubscribeRemoteParticipants(nextRoom)
                    syncLocalTrack()
                    syncFeaturedRemoteTrack()
                    Log.d(
                        TAG,
                        "room connected callId=${call.id} remoteParticipants=${nextRoom.remoteParticipants.size}",
                    )
                    // The newest snapshot is preferred over the one captured when the room was
                    // created.
                    publishState(currentCall ?: call, "joined", true)
                    // The foreground notification moves to joined once the room is connected.
                    updateForegroundService(currentCall ?: call, "joined")
                }

                is RoomEvent.TrackSubscribed,
                is RoomEvent.TrackUnsubscribed,
                is RoomEvent.TrackPublished,
                is RoomEvent.ParticipantConnected,
                is RoomEvent.ParticipantDisconnected,
                is RoomEvent.TrackMuted,
                is RoomEvent.TrackUnmuted,
                -> {
                    // Any track or participant change can add publications or change the featured
                    // track, so subscriptions and both renderer sets are refreshed before
                    // publishing.
                    forceSubscribeRemoteParticipants(nextRoom)
                    syncLocalTrack()
                    syncFeaturedRemoteTrack()
                    publishState(currentCall ?: call, sessionFlow.value?.phase ?: "joined", sessionFlow.value?.joined == true)
                }

                is RoomEvent.Reconnecting -> {
                    // Cancelling the stability timer keeps a flapping connection from clearing the
                    // reconnect counter.
                    stableRecoveryJob?.cancel()
                    updateForegroundService(currentCall ?: call, "reconnecting")
                    publishState(currentCall ?: call, "reconnecting", true)
                }

                is RoomEvent.Reconnected -> {
                    // The timer restarts, so the counter clears only after 30 seconds without a
                    // new outage.
                    armStableRecoveryReset(nextRoom)
                    syncLocalTrack()
                    syncFeaturedRemoteTrack()
                    publishState(currentCall ?: call, "joined", true)
                }

                is RoomEvent.Disconnected -> {
                    // Passes the call id captured when the room was created;
                    // handleRecoverableRoomDisconnect drops the event if the room is no longer
                    // current.
                    handleRecoverableRoomDisconnect(
                        nextRoom,
                        call.id,
                        "disconnected",
                        event.error?.message.orEmpty(),
                    )
                }

                is RoomEvent.FailedToConnect -> {
                    handleRecoverableRoomDisconnect(
                        nextRoom,
                        call.id,
                        "failed_to_connect",
                        event.error?.message.orEmpty(),
                    )
                }

                else -> Unit
            }
        }
    }

    // Clears the reconnect counter once the room has stayed connected for 30 seconds.
    private suspend fun resetAfterStableRecovery(activeRoom: Room) {
        delay(30_000L)
        // Clears the counter only if this room is still current and still connected after the
        // delay.
        if (room === activeRoom && activeRoom.state == Room.State.CONNECTED) {
            roomReconnectAttempts = 0
        }
    }

    // Retries the room connection after a recoverable disconnect and marks the call as failed once retries run out.
    internal suspend fun reconnectRecoverableRoom(callId: String) {
      // Starts from the stored count, so attempts keep adding up across outages until a stable
      // period resets them.
      val attempts = roomReconnectAttempts
      val outcome = runNativeCallRecovery(attempts) { attempt ->
        mutex.withLock {
          // A different or cleared call ends recovery, and a room that is present and not
          // disconnected counts as recovered.
          if (currentCall?.id != callId) return@runNativeCallRecovery CallRecoveryOutcome.TERMINAL
          if (room != null && room?.state != Room.State.DISCONNECTED) {
            return@runNativeCallRecovery CallRecoveryOutcome.RECOVERED
          }
          roomReconnectAttempts = attempt
        }
        try {
          val snapshot = apiOrThrow().getCall(callId)
          // State is checked again after the fetch, because the call may have been left or
          // replaced meanwhile.
          return@runNativeCallRecovery mutex.withLock {
            val active = currentCall?.takeIf { it.id == callId }
              ?: return@withLock CallRecoveryOutcome.TERMINAL
            // A server snapshot that is no longer recoverable (ended, declined, not joined or
            // without a token) ends the call locally.
            if (!isRecoverableNativeRoomDisconnect(snapshot)) {
              publishState(snapshot, "ended", false)
              disconnectInternal("server_not_recoverable:$callId")
              return@withLock CallRecoveryOutcome.TERMINAL
            }
            // Reconnects only if no other path has already restored a room; connectToCall runs
            // inside this lock, as it requires.
            if (room == null || room?.state == Room.State.DISCONNECTED) {
              publishState(active, "reconnecting", true)
              connectToCall(snapshot)
            }
            CallRecoveryOutcome.RECOVERED
          }
        } catch (error: CancellationException) {
          throw error
        } catch (error: Exception) {
          // HTTP 401, 403 or 404 means the membership is gone; the call is torn down and no retry
          // happens.
          if (error is NativeCallHttpException && error.status in setOf(HttpURLConnection.HTTP_UNAUTHORIZED, HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_NOT_FOUND)) {
            mutex.withLock {
              if (currentCall?.id == callId) disconnectInternal("recovery_membership_rejected:$callId")
            }
            return@runNativeCallRecovery CallRecoveryOutcome.TERMINAL
          }
          Log.w(TAG, "native call recovery attempt failed attempt=$attempt category=${error.javaClass.simpleName}")
          // Any other error asks the recovery runner for another attempt.
          return@runNativeCallRecovery CallRecoveryOutcome.RETRY
        }
      }
      // Once attempts run out, the still-held call is shown as failed while joined stays true, so
      // the user can try to reconnect.
      if (outcome == CallRecoveryOutcome.EXHAUSTED) {
        mutex.withLock {
          currentCall?.takeIf { it.id == callId }?.let { active ->
            publishState(
              active,
              "failed",
              true,
              "Не удалось восстановить соединение. Попробуйте подключиться снова.",
            )
          }
        }
      }
    }

    internal suspend fun runMicrophoneContinuityWatchdog(callId: String) {
        // Loops until the job is cancelled by startMicrophoneContinuityWatchdog or
        // disconnectRoomOnly; each check runs under the mutex, every 2 seconds.
        while (true) {
            delay(2000L)
            mutex.withLock {
                checkMicrophoneContinuity(callId)
            }
        }
    }

    private suspend fun checkMicrophoneContinuity(callId: String) {
        // Skipped when the call changed, no room exists or this device is not joined.
        val activeCall = currentCall ?: return
        if (activeCall.id != callId) {
            return
        }
        val activeRoom = room ?: return
        // A muted microphone is left alone: no foreground reconcile, no republish and no forced audio route.
        val currentDevice = activeCall.endpoints.firstOrNull { endpoint -> endpoint.isCurrentDevice }
        if (currentDevice?.microphoneMuted == true) {
            return
        }
        if (activeCall.currentDeviceState != "joined") {
            return
        }

        // A missing foreground service is acquired again, but only once per eligibility signal
        // version; a failure stores that version and publishes "failed", so later ticks wait for a
        // newer signal.
        if (!ActiveCallForegroundServiceController.isForegroundForCall(activeCall.id)) {
            val retrySignal = NativeCallForegroundEligibility.retrySignalVersion()
            if (foregroundServiceRetrySignalVersion == retrySignal) {
                return
            }
            Log.w(TAG, "foreground service missing during unmuted native call; reconciling callId=${activeCall.id}")
            val result = acquireForegroundService(activeCall, sessionFlow.value?.phase ?: "joined")
            // The returned generation is stored even on failure, so updateForegroundService sees
            // whatever the controller reported.
            foregroundServiceGeneration = result.generation
            if (result.ok) {
                foregroundServiceRetrySignalVersion = -1L
            } else {
                foregroundServiceRetrySignalVersion = retrySignal
                publishState(activeCall, phase = "failed", joined = true, error = result.errorMessage)
                return
            }
        }

        // Lost or missing focus is restored, and the chosen route applied again, before the
        // microphone is checked.
        if (audioFocusState != "gained") {
            Log.w(
                TAG,
                "audio focus missing during unmuted native call; reconfiguring callId=${activeCall.id} state=$audioFocusState",
            )
            configureAudioSession()
            applyAudioRoute(selectedAudioOutput.ifBlank { resolveDefaultAudioRoute(activeCall.kind) })
        }
        if (hasUsableLocalMicrophone(activeRoom)) {
            return
        }

        Log.w(
            TAG,
            "local microphone publication missing during unmuted native call; republishing callId=${activeCall.id} locked=${isDeviceLocked()} phase=${sessionFlow.value?.phase.orEmpty()}",
        )
        // A failed republish is logged rather than thrown, so the watchdog loop keeps running.
        runCatching {
            syncLocalMicrophoneEnabled(activeRoom, enabled = true)
        }.onFailure { error ->
            Log.w(TAG, "microphone continuity republish failed callId=${activeCall.id} error=${error.message}", error)
        }
        // Republished so listeners see any routing error or focus change made during this check.
        publishState(activeCall, phase = sessionFlow.value?.phase ?: "joined", joined = sessionFlow.value?.joined == true)
    }

    internal suspend fun handleScreenShareStopped(callId: String) {
      // Delegates to the locked handler; it is reached through a launched coroutine, so it does
      // not run inside another lock.
      handleScreenShareProjectionStopped(callId)
    }
}

private fun Boolean?.orFalse(): Boolean = this == true
