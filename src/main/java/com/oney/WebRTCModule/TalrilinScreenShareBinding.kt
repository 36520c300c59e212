/*
 * Keeps at most one video sink attached to the first video track of a local stream found by URL.
 * Each bind call runs on ThreadUtils' executor, detaches the previous pair first, and only
 * detaches when the URL or sink is null.
 */
package com.oney.WebRTCModule

import org.webrtc.VideoSink
import org.webrtc.VideoTrack

class TalrilinScreenShareBinding(private val module: WebRTCModule) {
  private var track: VideoTrack? = null
  private var sink: VideoSink? = null

  fun bind(streamURL: String?, nextSink: VideoSink?) {
    ThreadUtils.runOnExecutor {
      val previousTrack = track
      val previousSink = sink
      track = null
      sink = null
      if (previousTrack != null && previousSink != null) {
        try {
          previousTrack.removeSink(previousSink)
        } catch (_: IllegalStateException) {
          // Ignored; the track may already be disposed.
        }
      }
      if (streamURL == null || nextSink == null) return@runOnExecutor

      val stream = module.localStreams[streamURL] ?: return@runOnExecutor
      val nextTrack = stream.videoTracks?.firstOrNull() ?: return@runOnExecutor
      try {
        nextTrack.addSink(nextSink)
        // These are recorded only after addSink succeeds, so the next bind never tries to remove a
        // sink that was never attached.
        track = nextTrack
        sink = nextSink
      } catch (_: IllegalStateException) {
        // Ignored; the track may already be disposed.
      }
    }
  }
}
