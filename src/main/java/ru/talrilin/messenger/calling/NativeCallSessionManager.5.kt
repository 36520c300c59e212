package ru.talrilin.messenger.calling

import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import io.livekit.android.renderer.SurfaceViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.screencapture.ScreenCaptureParams
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NativeCallSessionManager {
  internal val mutex = Mutex()
  private val screenShareManager = NativeScreenShareManager()

  private var scope: CoroutineScope? = null
  internal var currentCall: NativeCallSnapshot? = null
  internal var room: Room? = null
  private var localVideoTrack: LocalVideoTrack? = null
  private var featuredRemoteTrack: VideoTrack? = null
  internal var stableRecoveryJob: Job? = null
  private var microphoneContinuityJob: Job? = null
  internal var foregroundServiceRetrySignalVersion: Long = -1L
  private var roomReconnectJob: Job? = null

  private var localRenderers = CopyOnWriteArrayList<WeakReference<SurfaceViewRenderer>>()
  private var remoteRenderers = CopyOnWriteArrayList<WeakReference<SurfaceViewRenderer>>()

  internal suspend fun retryDeferredMediaActivation(retrySignalVersion: Long) {
    mutex.withLock {
      val call = currentCall ?: return
      // A room means media is already active, so there is nothing deferred to retry.
      if (room != null) {
        return
      }
      // Only retry once per new signal, and only after a signal version has been recorded.
      if (foregroundServiceRetrySignalVersion < 0L || foregroundServiceRetrySignalVersion == retrySignalVersion) {
        return
      }
      // If the foreground service already runs for this call, no retry is made.
      if (ActiveCallForegroundServiceController.isForegroundForCall(call.id)) {
        return
      }
      // The version is recorded before connecting, so a repeated signal with the same version
      // returns early at the check above.
      foregroundServiceRetrySignalVersion = retrySignalVersion
      Log.i(
        "TalrilinNativeCall",
        "retrying deferred media activation after native eligibility signal call=${ActiveCallServiceTelemetry.hashCallId(call.id)} signal=$retrySignalVersion",
      )
      connectToCall(call, watchdogForegroundServiceOwner(call.id))
    }
  }

  private fun startMicrophoneContinuityWatchdog(callId: String) {
    // The previous watchdog is cancelled so only one runs per call.
    microphoneContinuityJob?.cancel()
    microphoneContinuityJob = scopeOrThrow().launch {
      runMicrophoneContinuityWatchdog(callId)
    }
  }

  private suspend fun tryEnableCamera(activeRoom: Room, call: NativeCallSnapshot): Boolean {
    if (!hasUsableCamera()) {
      Log.w("TalrilinNativeCall", "camera unavailable callId=${call.id} reason=no_camera_device")
      return false
    }

    return runCatching {
      activeRoom.localParticipant.setCameraEnabled(true)
    }.onFailure { error ->
      Log.w("TalrilinNativeCall", "enable camera failed callId=${call.id} error=${error.message}", error)
    }.isSuccess
  }

  private fun hasUsableCamera(): Boolean {
    // Any failure while querying is treated as no camera.
    return runCatching {
      requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }.getOrDefault(false)
  }

  internal fun armStableRecoveryReset(activeRoom: Room) {
    // Re-arming replaces the pending reset instead of stacking a second one.
    stableRecoveryJob?.cancel()
    stableRecoveryJob = scopeOrThrow().launch {
      resetAfterStableRecovery(activeRoom)
    }
  }

  internal fun handleRecoverableRoomDisconnect(
    sourceRoom: Room?,
    callId: String,
    reason: String?,
    error: String?,
  ) {
    // Events from a room that has since been replaced are ignored, and a reconnect already in
    // progress is not started twice.
    if (sourceRoom !== room || roomReconnectJob?.isActive == true) {
      return
    }

    val call = currentCall?.takeIf { it.id == callId } ?: return
    if (!isRecoverableNativeRoomDisconnect(call)) {
      // Here reconnection is not allowed: "failed_to_connect" is published as "failed" and any
      // other reason as "ended", then the foreground service stops.
      val phase = if (reason == "failed_to_connect") "failed" else "ended"
      publishState(call, phase, joined = false, error = error)
      ActiveCallForegroundServiceController.terminate(requireContext(), call.id)
      return
    }

    updateForegroundService(call, "reconnecting")
    publishState(call, "reconnecting", true)
    roomReconnectJob = scopeOrThrow().launch {
      reconnectRecoverableRoom(callId)
    }
  }

  internal fun isRecoverableNativeRoomDisconnect(call: NativeCallSnapshot): Boolean {
    // A disconnect is recoverable only while this device has joined with a non-blank id and token
    // and the call status is not terminal.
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
    val videoTrack = activeRoom.localParticipant.videoTrackPublications
      .firstOrNull { (publication, track) ->
        publication.source == Track.Source.CAMERA && track is LocalVideoTrack
      }
      ?.second as? LocalVideoTrack

    val current = localVideoTrack
    // Tracks are compared by identity; if nothing changed, the renderers are already attached and
    // adding them again would duplicate them.
    if (current === videoTrack) {
      return
    }

    // Renderers are detached from the old track before being attached to the new one; views that
    // have been collected are skipped.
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
    // A remote screen share takes precedence over a camera; the first match across all remote
    // participants wins.
    val next = screenShare ?: camera

    Log.d("TalrilinNativeCall", "syncFeaturedRemoteTrack remoteParticipants=${activeRoom.remoteParticipants.size} hasTrack=${next != null} hasScreenShare=${screenShare != null}")

    val current = featuredRemoteTrack
    if (current === next) {
      return
    }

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
    // Without projection data the room is not touched; the state reports the request as pending
    // permission.
    if (mediaProjectionPermissionResultData == null) {
      return NativeCallExecutionPolicy.nativeScreenSharePublishingState(
        callId = callId,
        requested = true,
        reason = "Android screen-share permission has not been granted yet.",
        permissionStatus = "projection_permission_missing",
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
      // Success is judged by whether a screen-share publication exists, not by the call returning.
      val published = activeRoom.localParticipant.getTrackPublication(Track.Source.SCREEN_SHARE) != null
      screenShareManager.published(callId, published)
    }.onFailure { error ->
      Log.w("TalrilinNativeCall", "publish screen-share failed callId=$callId error=${error.message}", error)
    }.getOrElse { error ->
      screenShareManager.publishFailed(callId, error)
    }
  }
}
