package ru.talrilin.messenger.calling

import android.os.Build
import android.util.Log
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrack
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NativeCallSessionManager {
  private val sessionFlow = MutableStateFlow<NativeCallSessionState?>(null)
  private val mutex = Mutex()

  private var api: NativeCallApi? = null
  private var room: Room? = null
  private var currentCall: NativeCallSnapshot? = null
  private var foregroundServiceGeneration: Int = 0
  private var foregroundServiceRetrySignalVersion: Long = -1L
  private var localVideoTrack: LocalVideoTrack? = null
  private var roomDiagnostics: NativeCallDiagnostics? = null
  private var roomEventsJob: Job? = null
  private var screenSharePublishingState: NativeCallScreenSharePublishingState? = null
  private val screenShareManager = NativeScreenShareManager()

  suspend fun setScreenSharePermissionDenied(callId: String): NativeCallScreenSharePublishingState =
    mutex.withLock {
      // Ids are trimmed so they compare equal to currentCall.id.
      val normalizedCallId = callId.trim()
      val denied = screenShareManager.permissionDenied(normalizedCallId)
      screenSharePublishingState = denied
      val call = currentCall?.takeIf { it.id == normalizedCallId }
      if (call != null) {
        val currentState = sessionFlow.value
        // Republishes with the current phase kept, falling back to "joined" when no state exists
        // yet.
        publishState(call, currentState?.phase ?: "joined", currentState?.joined == true)
      }
      denied
    }

  suspend fun setScreenSharePermissionRequestUnavailable(callId: String): NativeCallScreenSharePublishingState =
    mutex.withLock {
      val normalizedCallId = callId.trim()
      val unavailable = screenShareManager.permissionRequestUnavailable(normalizedCallId)
      screenSharePublishingState = unavailable
      val call = currentCall?.takeIf { it.id == normalizedCallId }
      if (call != null) {
        val currentState = sessionFlow.value
        publishState(call, currentState?.phase ?: "joined", currentState?.joined == true)
      }
      unavailable
    }

  fun getScreenShareState(callId: String): NativeCallScreenSharePublishingState {
    val normalizedCallId = callId.trim()
    // On devices where screen share cannot start, the computed capability replaces the cached
    // state whatever call it belonged to.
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
    // A cached state is reused only for the same call id. For any other call a fresh capability is
    // returned without caching it.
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
      // Does nothing while no local video track exists.
      val track = localVideoTrack ?: return
      track.switchCamera()
    }
  }

  private suspend fun connectToCall(
    call: NativeCallSnapshot,
    initialForegroundServiceOwner: String?,
  ) {
    val activeApi = apiOrThrow()
    val config = activeApi.getCallConfig()
    Log.d(
      "TalrilinNativeCall",
      "connectToCall callId=${call.id} kind=${call.kind} currentDeviceState=${call.currentDeviceState} joinTokenPresent=${call.joinToken.isNotBlank()}",
    )
    publishState(call, "joining", false)
    NativeCallRuntimeStore.persistActiveCallId(requireContext(), call.id)

    // Обеспечиваем отсутствие старой комнаты перед новым подключением.
    disconnectRoomOnly()

    currentCall = call

    val nextForegroundServiceOwner = initialForegroundServiceOwner
    var foregroundStart = acquireForegroundService(call, "joining", nextForegroundServiceOwner)
    val refreshedForegroundServiceOwner = foregroundServiceOwner(call.id)
    // Если владелец службы сменился, захватываем службу под новым владельцем и освобождаем прежнюю.
    if (foregroundStart.ok && nextForegroundServiceOwner != refreshedForegroundServiceOwner) {
      val refreshedForegroundStart =
        acquireForegroundService(call, "joining", refreshedForegroundServiceOwner)
      if (refreshedForegroundStart.ok) {
        ActiveCallForegroundServiceController.release(
          requireContext(),
          call.id,
          nextForegroundServiceOwner,
          foregroundStart.generation,
        )
        foregroundStart = refreshedForegroundStart
      }
    }
    foregroundServiceGeneration = foregroundStart.generation
    if (!foregroundStart.ok) {
      // Records the eligibility signal version seen at failure time. The value -1 set on success
      // means no retry is pending.
      foregroundServiceRetrySignalVersion = NativeCallForegroundEligibility.retrySignalVersion()
      publishState(
        call,
        "failed",
        false,
        foregroundStart.errorMessage.ifBlank { "Не удалось запустить службу звонка." },
      )
      return
    }
    foregroundServiceRetrySignalVersion = -1L
    configureAudioSession()
    applyAudioRoute(resolveDefaultAudioRoute(call.kind))

    val livekitRoom = LiveKit.create(requireContext())
    livekitRoom.localParticipant.setAudioTrackPublishDefaults(
      AudioTrackPublishDefaults(audioBitrate = AudioPresets.SPEECH.maxBitrate),
    )
    room = livekitRoom
    roomDiagnostics =
      NativeCallDiagnostics(
        context = requireContext(),
        room = livekitRoom,
        callId = call.id,
        reliability = config.reliability,
        reconnectHandler = {
          scopeOrThrow().launch {
            reconnectRoomDiagnostics(livekitRoom)
          }
          Unit
        },
      )
    roomEventsJob = scopeOrThrow().launch { observeRoomEvents(livekitRoom, call) }

    livekitRoom.connect(
      url = config.livekitUrl,
      token = call.joinToken,
      options = ConnectOptions(autoSubscribe = true, audio = false, video = false),
    )

    syncLocalMicrophoneEnabled(livekitRoom, true)

    startMicrophoneContinuityWatchdog(call.id)

    if (call.kind == "video") {
      val cameraEnabled = tryEnableCamera(livekitRoom, call)
      if (cameraEnabled) {
        // With the camera on, the participant is not updated and the published state stays as it
        // was.
        return
      }
      // При ошибке обновления участника сохраняем исходный снимок звонка.
      val updatedCall =
        runCatching {
          apiOrThrow().updateParticipant(
            callId = call.id,
            microphoneActive = true,
            cameraActive = false,
          )
        }.getOrDefault(call)
      currentCall = updatedCall
      val currentState = sessionFlow.value
      // Marked joined even when updateParticipant failed and the original snapshot was kept.
      publishState(updatedCall, currentState?.phase ?: "joined", true)
    }
  }

}
