/*
 * Binds the screen-share view to a WebRTC stream by URL and reports decoded frames to JavaScript
 * as throttled onFrameProgress events. The view manager sets streamURL and acceptFrames, and
 * reconcileBinding rebinds only while attached and when the URL differs from the bound one. A
 * generation counter makes frames from an earlier binding fail the eligibility check.
 */
package ru.talrilin.messenger.calling

import android.os.SystemClock
import com.facebook.react.bridge.Arguments
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.oney.WebRTCModule.EglUtils
import com.oney.WebRTCModule.TalrilinScreenShareBinding
import com.oney.WebRTCModule.WebRTCModule
import java.util.concurrent.atomic.AtomicInteger

class ScreenShareView(private val reactContext: ThemedReactContext) :
  ScreenShareTextureView(reactContext) {
  /**
   * Captured by each binding's frame callback; any rebind or drop increments it, invalidating
   * older callbacks.
   */
  private val generation = AtomicInteger()
  /**
   * Null when WebRTCModule is unavailable, in which case every bind call is skipped.
   */
  private val binding = reactContext.getNativeModule(WebRTCModule::class.java)?.let {
    TalrilinScreenShareBinding(it)
  }
  private var boundURL: String? = null
  private var lastReportedURL: String? = null
  private var lastReportAt = 0L

  var streamURL: String? = null

  @Volatile var acceptFrames = false

  init {
    // Sends at once when the URL differs from the last reported one, otherwise at most once per
    // 500 ms: reports at 1000 and 1300 ms send only the first, and one at 1500 ms is sent.
    onFrameDecoded = { url, width, height ->
      val now = SystemClock.elapsedRealtime()
      if (reactContext.hasActiveReactInstance() &&
        acceptFrames &&
        url == streamURL &&
        (lastReportedURL != url || now - lastReportAt >= 500L)
      ) {
        lastReportedURL = url
        lastReportAt = now
        val event = Arguments.createMap().apply {
          putString("streamURL", url)
          putInt("width", width)
          putInt("height", height)
        }
        reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, "onFrameProgress", event)
      }
    }
  }

  fun reconcileBinding() {
    // Also returns when both URLs are null, so a repeated prop update does not rebind.
    if (!isAttachedToWindow || boundURL == streamURL) return
    val current = generation.incrementAndGet()
    val url = streamURL
    boundURL = url
    if (url == null) {
      binding?.bind(null, null)
    } else {
      binding?.bind(url) { frame ->
        renderFrame(frame, url) { acceptFrames && generation.get() == current }
      }
    }
  }

  /**
   * Clearing boundURL makes the next reconcile rebind even to the same URL.
   */
  fun dropBinding() {
    generation.incrementAndGet()
    boundURL = null
    binding?.bind(null, null)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    initialize(EglUtils.getRootEglBaseContext())
    reconcileBinding()
  }

  override fun onDetachedFromWindow() {
    // Unbinds first so no frames arrive while the renderer is released.
    dropBinding()
    releaseRenderer()
    super.onDetachedFromWindow()
  }
}
