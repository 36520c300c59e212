package ru.talrilin.messenger.calling

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NativeCallSessionManager {
    private const val TAG = "TalrilinNativeCall"

    internal val mutex = Mutex()
    /**
     * References are weak, so callers must keep their own strong reference to the lambda or it
     * will be dropped and stop receiving updates.
     */
    private val listeners = CopyOnWriteArrayList<WeakReference<(NativeCallSessionState?) -> Unit>>()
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
    internal var roomReconnectAttempts = 0
    private var localRenderers = CopyOnWriteArrayList<WeakReference<SurfaceViewRenderer>>()
    private var remoteRenderers = CopyOnWriteArrayList<WeakReference<SurfaceViewRenderer>>()
    private var localVideoTrack: LocalVideoTrack? = null
    private var featuredRemoteTrack: VideoTrack? = null
    private val screenShareManager = NativeScreenShareManager()
    private val audioDeviceCallbackHandler = Handler(Looper.getMainLooper())
    private var audioDeviceCallbackRegistered: Boolean = false
    private var audioDevicePublishRunnable: Runnable? = null
    internal var selectedAudioOutput: String = ""
    private var audioRouteError: String = ""
    internal var audioFocusState: String = "none"
    internal var foregroundServiceGeneration = 0
    internal var foregroundServiceRetrySignalVersion = -1L
    private var screenSharePublishingState: NativeCallScreenSharePublishingState? = null
    private val foregroundServiceRetryListener: (Long) -> Unit = { signalVersion ->
        scope?.launch { foregroundServiceRetry(signalVersion) }
        Unit
    }

    fun stateFlow(): StateFlow<NativeCallSessionState?> = sessionFlow.asStateFlow()

    fun currentState(): NativeCallSessionState? = sessionFlow.value

    fun recordScreenSharePermissionRequest(callId: String, captureMode: String, permissionApi: String) {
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
        // Only the first call takes effect, so the later calls from startOrAttachCall, answerCall
        // and leaveCall are no-ops, and only the first context's application context is kept.
        if (appContext != null) return
        appContext = context.applicationContext
        // SupervisorJob keeps one failing child coroutine from cancelling the others launched on
        // this scope.
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        api = NativeCallApi(context.applicationContext)
        registerAudioDeviceCallback(context.applicationContext)
        NativeCallForegroundEligibility.addRetrySignalListener(foregroundServiceRetryListener)
        // A stored active call is restored here only when the background call host is off.
        if (!BackgroundCallHost.enabled(context)) {
            NativeCallRuntimeStore.readActiveCallId(context.applicationContext)?.let { callId ->
                scope?.launch { restoreActiveCall(callId) }
            }
        }
    }

    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
            scheduleAudioDeviceStatePublish("added")
        }

        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
            scheduleAudioDeviceStatePublish("removed")
        }
    }

    fun addListener(listener: (NativeCallSessionState?) -> Unit) {
        listeners.add(WeakReference(listener))
        // New listeners get the current value at once, which may be null.
        listener(sessionFlow.value)
    }

    fun removeListener(listener: (NativeCallSessionState?) -> Unit) {
        // Matches by identity and also prunes entries whose lambda has already been collected.
        listeners.removeAll { ref -> ref.get() == null || ref.get() === listener }
    }

    fun bindLocalRenderer(renderer: SurfaceViewRenderer) {
        // Without a room this does nothing, and the renderer is not recorded, so it will not be
        // attached later.
        val currentRoom = room ?: return
        currentRoom.initVideoRenderer(renderer)
        localRenderers.add(WeakReference(renderer))
        localVideoTrack?.addRenderer(renderer)
    }

    fun bindRemoteRenderer(renderer: SurfaceViewRenderer) {
        val currentRoom = room ?: return
        currentRoom.initVideoRenderer(renderer)
        remoteRenderers.add(WeakReference(renderer))
        featuredRemoteTrack?.addRenderer(renderer)
    }

    fun unbindLocalRenderer(renderer: SurfaceViewRenderer) {
        localVideoTrack?.removeRenderer(renderer)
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
        initialize(requireContext())
        // Holding the mutex keeps start, answer and leave for a call from running at the same
        // time.
        mutex.withLock {
            val snapshot = apiOrThrow().getCall(callId)
            // Connects only when there is a non-blank join token and this device is already
            // "joined". Otherwise the snapshot is stored and published as "can_join" or "idle"
            // without connecting.
            if (snapshot.joinToken.isNotBlank() && snapshot.currentDeviceState == "joined") {
                connectToCall(
                    snapshot,
                    initialForegroundServiceOwner = if (restoration) {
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
            val snapshot = apiOrThrow().answerCall(callId, videoEnabled)
            connectToCall(snapshot)
        }
    }

    suspend fun leaveCall(callId: String) {
        initialize(requireContext())
        mutex.withLock {
            // A failing leave request is swallowed so that the local disconnect below still runs.
            runCatching {
                apiOrThrow().leaveCall(callId)
            }
            disconnectInternal("left")
        }
    }

}
