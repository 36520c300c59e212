/*
 * Drives a LiveKit room's media toward the quality level that CallQualityPolicy picks. update
 * passes the samples to the policy, stores the new state and calls apply. apply pauses or resumes
 * local camera and screen tracks, lowers or restores their capture format, and subscribes,
 * unsubscribes or caps remote video. The collections record every change apply makes, so it can
 * undo them once the mode leaves "enforce" or a level returns to "normal". After finish, update
 * returns false and apply does nothing.
 */
package ru.talrilin.messenger.calling

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoQuality

class NativeCallQuality(
  private val room: Room
) {
  private val policy = CallQualityPolicy()
  /**
   * Holds only the local tracks this class disabled, so resuming never re-enables a track that
   * something else turned off.
   */
  private val paused = mutableSetOf<Track>()
  /**
   * Holds each track's capture parameters from before its first reduction; they are both the
   * ceiling for lowered formats and the restore target.
   */
  private val captures = mutableMapOf<LocalVideoTrack, VideoCaptureParameter>()
  /**
   * Holds the key of the format last applied to each track, so apply skips changeCaptureFormat
   * when nothing changed.
   */
  private val captureLevels = mutableMapOf<LocalVideoTrack, String>()
  /**
   * Holds the remote publications given reduced dimensions and fps; only these are reset to HIGH
   * at "normal".
   */
  private val remoteCaps = mutableSetOf<RemoteTrackPublication>()
  /**
   * Stays true after an enforcing pass, so the first non-enforcing apply still runs and undoes the
   * changes.
   */
  private var needsRestore = false
  private var ended = false

  @Volatile
  var state = CallQualityState()
    private set

  @Synchronized
  fun update(
    mode: String,
    samples: List<Map<String, Any?>>,
    at: Long
  ): Boolean {
    // Returns true only when the policy's new state differs from the old one by !=.
    if (ended) return false
    val old = state
    state = policy.update(
      mode = mode,
      samples = samples,
      at = at
    )
    apply()
    return old != state
  }

  fun shouldSubscribe(
    identity: String,
    source: Track.Source
  ): Boolean {
    // Outside "enforce", every source is subscribed.
    if (state.mode != "enforce") return true
    if (source == Track.Source.SCREEN_SHARE || source == Track.Source.SCREEN_SHARE_AUDIO) {
      return state.downlink != "audio_only"
    }
    if (source != Track.Source.CAMERA) return true
    val screenShareActive = room.remoteParticipants.values.any { participant ->
      participant.trackPublications.values.any { publication ->
        publication.source == Track.Source.SCREEN_SHARE && !publication.muted
      }
    }
    // How many remote cameras may be received at this downlink level
    val limit = when (state.downlink) {
      "audio_only" -> 0
      "minimal" -> 1
      "reduced" -> 2
      else -> if (screenShareActive) 2 else 4
    }
    // Eligible participants are those with any camera publication, muted or not, taken in map
    // order; for example, at "reduced" with cameras from A, B and C, only A and B get true.
    return room.remoteParticipants.values
      .filter { participant ->
        participant.trackPublications.values.any { publication ->
          publication.source == Track.Source.CAMERA
        }
      }
      .take(limit)
      .any { participant -> participant.identity?.value == identity }
  }

  @Synchronized
  fun apply() {
    if (ended) return
    // Skips all work when nothing is enforced and there is nothing to undo.
    if (
      state.mode != "enforce" &&
      !needsRestore &&
      paused.isEmpty() &&
      captures.isEmpty() &&
      remoteCaps.isEmpty()
    ) return
    needsRestore = state.mode == "enforce"
    // Outside "enforce", both directions target "normal", so earlier reductions are reverted.
    val uplink = if (state.mode == "enforce") state.uplink else "normal"
    val downlink = if (state.mode == "enforce") state.downlink else "normal"

    val localPublications = room.localParticipant.trackPublications.values
    localPublications.forEach { publication ->
      val track = publication.track ?: return@forEach
      if (
        publication.source != Track.Source.CAMERA &&
        publication.source != Track.Source.SCREEN_SHARE &&
        publication.source != Track.Source.SCREEN_SHARE_AUDIO
      ) return@forEach
      // A failure on one track is dropped and does not stop the others.
      runCatching {
        if (uplink == "audio_only") {
          // Only live tracks are paused; capture stops only for camera video.
          if (!publication.muted && track.enabled) {
            if (track is LocalVideoTrack && publication.source == Track.Source.CAMERA) {
              track.stopCapture()
            }
            track.enabled = false
            paused.add(track)
          }
        } else {
          // Resumes only tracks this class paused, and leaves alone any track the user has since
          // muted.
          if (track in paused && !publication.muted) {
            if (track is LocalVideoTrack && publication.source == Track.Source.CAMERA) {
              track.startCapture()
              // The capture restarts at its original format, so the level is applied again below.
              captureLevels.remove(track)
            }
            track.enabled = true
            paused.remove(track)
          }
          if (
            track is LocalVideoTrack &&
            !publication.muted &&
            (uplink != "normal" || track in captures)
          ) {
            // Records the original parameters before the first change.
            val originalCapture = captures.getOrPut(track) { track.options.captureParams }
            val options = track.options
            // The key includes the options and capturer identity, so a replaced capturer or new
            // options make the format apply again.
            val level = "$uplink:$options:${System.identityHashCode(track.capturer)}"
            if (captureLevels[track] != level) {
              val screen = publication.source == Track.Source.SCREEN_SHARE
              val width = if (screen) 1280 else if (uplink == "minimal") 320 else 640
              val height = if (screen) 720 else if (uplink == "minimal") 180 else 360
              val fps = if (screen) 5 else if (uplink == "minimal") 10 else 15
              // For example, a minimal uplink turns a 1280x720 camera at 30 fps into 320x180 at
              // 10; a screen share is capped at 1280x720 at 5.
              val capability = if (uplink == "normal") originalCapture else originalCapture.copy(
                width = minOf(originalCapture.width, width),
                height = minOf(originalCapture.height, height),
                maxFps = minOf(originalCapture.maxFps, fps)
              )
              track.capturer.changeCaptureFormat(capability.width, capability.height, capability.maxFps)
              captureLevels[track] = level
              // At "normal", the original format is back, so tracking ends and later passes skip
              // this track.
              if (uplink == "normal") {
                captures.remove(track)
                captureLevels.remove(track)
              }
            }
          }
        }
      }
    }

    room.remoteParticipants.values.forEach { participant ->
      participant.trackPublications.values.forEach { publication ->
        if (publication is RemoteTrackPublication) {
          runCatching {
            val wanted = shouldSubscribe(participant.identity?.value.orEmpty(), publication.source)
            if (publication.subscribed != wanted) {
              publication.setSubscribed(wanted)
            }
            // At "audio_only", video stays uncapped because cameras and screen shares are
            // unsubscribed.
            if (publication.subscribed && publication.kind == Track.Kind.VIDEO) {
              if (downlink == "normal") {
                if (publication in remoteCaps) {
                  publication.setVideoQuality(VideoQuality.HIGH)
                  publication.setVideoFps(null)
                  remoteCaps.remove(publication)
                }
              } else if (downlink != "audio_only") {
                remoteCaps.add(publication)
                val screen = publication.source == Track.Source.SCREEN_SHARE
                val width = if (screen) 1280 else if (downlink == "minimal") 320 else 640
                val height = if (screen) 720 else if (downlink == "minimal") 180 else 360
                val fps = if (screen) 5 else if (downlink == "minimal") 10 else 15
                publication.setVideoDimensions(Track.Dimensions(width, height))
                publication.setVideoFps(fps)
              }
            }
          }
        }
      }
    }

    // After enforcement ends, apply keeps running while any remote publication is still
    // unsubscribed.
    if (state.mode != "enforce") {
      needsRestore = room.remoteParticipants.values.any { participant ->
        participant.trackPublications.values.any { publication ->
          publication is RemoteTrackPublication && !publication.subscribed
        }
      }
    }

    // Drops entries for tracks no longer published.
    val active = localPublications.mapNotNull { it.track }.toSet()
    paused.retainAll(active)
    captures.keys.retainAll { it in active }
    captureLevels.keys.retainAll { it in active }
    val remoteActive = room.remoteParticipants.values
      .flatMap { it.trackPublications.values }
      .filterIsInstance<RemoteTrackPublication>()
      .toSet()
    remoteCaps.retainAll(remoteActive)
  }

  @Synchronized
  fun finish() {
    ended = true
    paused.clear()
    captures.clear()
    captureLevels.clear()
    remoteCaps.clear()
  }
}
