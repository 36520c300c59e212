package ru.talrilin.messenger.calling

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.util.Log

/**
 * The ringback tone of an outgoing call. It plays only while JS has enabled it for the call, with
 * the latest generation, and the call's audio session is ready, so it sounds on the call stream.
 */
object CallRingback {
  private const val TAG = "TalrilinCallRingback"
  private const val VOLUME = 80

  private var callId = ""
  private var generation = 0.0
  private var enabled = false
  private var readyCallId = ""
  private var tone: ToneGenerator? = null

  @Suppress("UNUSED_PARAMETER")
  @Synchronized
  fun request(context: Context, callId: String, generation: Double, enabled: Boolean) {
    val id = callId.trim()
    if (id.isEmpty()) return
    // A request from an older generation of the same call is stale and dropped.
    if (id == this.callId && generation < this.generation) return
    this.callId = id
    this.generation = generation
    this.enabled = enabled
    updateTone()
  }

  @Suppress("UNUSED_PARAMETER")
  @Synchronized
  fun audioReady(context: Context, callId: String, ready: Boolean) {
    val id = callId.trim()
    if (ready) {
      readyCallId = id
    } else if (readyCallId == id) {
      readyCallId = ""
    }
    updateTone()
  }

  // The call id and generation are kept, so a late request of an older generation stays dropped.
  @Synchronized
  fun end(callId: String) {
    val id = callId.trim()
    if (readyCallId == id) readyCallId = ""
    if (this.callId == id) enabled = false
    updateTone()
  }

  @Synchronized
  fun reset() {
    callId = ""
    generation = 0.0
    enabled = false
    readyCallId = ""
    updateTone()
  }

  private fun updateTone() {
    val shouldPlay = enabled && callId.isNotEmpty() && readyCallId == callId
    if (shouldPlay && tone == null) {
      tone = runCatching {
        ToneGenerator(AudioManager.STREAM_VOICE_CALL, VOLUME).also {
          it.startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
      }.onFailure { error ->
        Log.w(TAG, "ringback start failed", error)
      }.getOrNull()
    } else if (!shouldPlay && tone != null) {
      tone?.let { generator ->
        runCatching {
          generator.stopTone()
          generator.release()
        }
      }
      tone = null
    }
  }
}
