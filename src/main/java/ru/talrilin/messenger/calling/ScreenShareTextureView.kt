/*
 * Renders WebRTC screen-share frames into a TextureView through an EglRenderer, letterboxed and
 * centred inside this ViewGroup. Each accepted frame is deep-copied, kept as the single retained
 * lastFrame under frameLock, and passed to the renderer, so redraw can repaint after layout or
 * surface changes. Size changes and progress reports are pushed to the UI thread with post, and
 * flags keep at most one of each pending. The EGL surface is created only after initialize and
 * once the texture's surface exists, in either order. releaseRenderer undoes that setup, and
 * dispose stops everything for good.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.ViewGroup
import java.util.concurrent.CountDownLatch
import kotlin.math.min
import kotlin.math.roundToInt
import org.webrtc.EglBase
import org.webrtc.EglRenderer
import org.webrtc.GlRectDrawer
import org.webrtc.JavaI420Buffer
import org.webrtc.ThreadUtils
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.YuvHelper

/**
 * Holds at most one retained frame. [copyScreenShareFrame] must remain synchronous: WebRTC owns
 * the incoming buffer only for the duration of [onFrame].
 */
open class ScreenShareTextureView(context: Context) :
  ViewGroup(context),
  VideoSink,
  TextureView.SurfaceTextureListener {
  /**
   * Non-opaque so letterbox areas show what is behind the view, and this view receives the surface
   * callbacks.
   */
  private val texture = TextureView(context).apply {
    isOpaque = false
    surfaceTextureListener = this@ScreenShareTextureView
  }
  private val renderer = EglRenderer("TalrilinScreenShare")
  private val frameLock = Any()
  private var initialized = false
  private var disposed = false
  private var frameWidth = 0
  private var frameHeight = 0
  private var lastFrame: VideoFrame? = null
  private var surfaceAttached = false
  /**
   * Incremented per retained frame; reportedSerial holds the last one announced, so a report goes
   * out only when a newer frame exists.
   */
  private var frameSerial = 0L
  private var reportedSerial = 0L
  private var progressQueued = false
  private var layoutQueued = false
  /**
   * Binding of the most recent frame; it is empty for frames arriving through onFrame.
   */
  private var frameBinding = ""

  /**
   * Called on the UI thread with the latest frame's binding and rotated size. A burst of frames
   * before the posted runnable runs collapses into one call.
   */
  var onFrameDecoded: ((binding: String, width: Int, height: Int) -> Unit)? = null

  init {
    clipChildren = true
    addView(texture)
  }

  fun initialize(sharedContext: EglBase.Context) {
    if (initialized || disposed) return
    renderer.init(sharedContext, EglBase.CONFIG_PLAIN, GlRectDrawer())
    synchronized(frameLock) { initialized = true }
    // If the surface became available before initialization, the listener returned early, so it is
    // replayed here to create the EGL surface.
    texture.surfaceTexture?.let { surfaceTexture ->
      onSurfaceTextureAvailable(surfaceTexture, texture.width, texture.height)
    }
  }

  override fun onFrame(frame: VideoFrame) {
    renderFrame(frame, binding = "")
  }

  fun renderFrame(frame: VideoFrame, binding: String, eligible: () -> Boolean = { true }) {
    // Frames are dropped only when both dimensions are tiny.
    if (frame.rotatedWidth <= 8 && frame.rotatedHeight <= 8) return
    // Checked before copying to skip the cost, and again after, because the copy runs outside the
    // lock and disposal or eligibility may change meanwhile.
    synchronized(frameLock) {
      if (disposed || !eligible()) return
    }
    val copied = copyScreenShareFrame(frame) ?: return
    synchronized(frameLock) {
      if (disposed || !eligible()) {
        copied.release()
        return
      }
      // Releases the previously retained copy so at most one frame is held.
      lastFrame?.release()
      lastFrame = copied
      frameSerial += 1
      frameBinding = binding
      if (!progressQueued) {
        progressQueued = true
        // Frames 5, 6 and 7 arriving before this runs produce one report carrying frame 7's
        // binding and size, after which reportedSerial is 7.
        post {
          val report =
            synchronized(frameLock) {
              progressQueued = false
              val serial = frameSerial
              if (disposed || serial == reportedSerial) {
                null
              } else {
                reportedSerial = serial
                Triple(frameBinding, frameWidth, frameHeight)
              }
            }
          // The callback runs outside the lock so it cannot block the frame thread.
          report?.let { (reportedBinding, reportedWidth, reportedHeight) ->
            onFrameDecoded?.invoke(reportedBinding, reportedWidth, reportedHeight)
          }
        }
      }
      // A relayout is queued only when the rotated size changes, since that changes the letterbox.
      if (frameWidth != frame.rotatedWidth || frameHeight != frame.rotatedHeight) {
        frameWidth = frame.rotatedWidth
        frameHeight = frame.rotatedHeight
        if (!layoutQueued) {
          layoutQueued = true
          post {
            synchronized(frameLock) { layoutQueued = false }
            layoutTexture()
          }
        }
      }
      // Before initialization the frame is only retained; redraw sends it once a surface exists.
      if (initialized) renderer.onFrame(copied)
    }
  }

  private fun redraw() {
    synchronized(frameLock) {
      if (!initialized) return
      val frame = lastFrame ?: return
      renderer.onFrame(frame)
    }
  }

  override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = layoutTexture()

  /**
   * A 1080x1920 container with a 1920x1080 frame gives scale 0.5625 and content 1080x608, placed
   * at left 0 and top (1920-608)/2 = 656.
   */
  private fun layoutTexture() {
    val (contentWidth, contentHeight) =
      synchronized(frameLock) {
        screenShareContainedSize(width, height, frameWidth, frameHeight)
      }
    val left = (width - contentWidth) / 2
    val top = (height - contentHeight) / 2
    texture.measure(
      MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY)
    )
    texture.layout(left, top, left + contentWidth, top + contentHeight)
    // Skipped for zero height, which screenShareContainedSize returns for any unknown size.
    if (contentHeight > 0) {
      renderer.setLayoutAspectRatio(contentWidth / contentHeight.toFloat())
    }
    redraw()
  }

  override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
    if (!initialized || surfaceAttached) return
    surfaceAttached = true
    renderer.createEglSurface(surface)
    redraw()
  }

  override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    redraw()
  }

  override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit

  /**
   * Blocks until the renderer has released its EGL surface, because returning true lets the
   * TextureView release the SurfaceTexture.
   */
  override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
    if (surfaceAttached) {
      surfaceAttached = false
      val released = CountDownLatch(1)
      renderer.releaseEglSurface { released.countDown() }
      ThreadUtils.awaitUninterruptibly(released)
    }
    return true
  }

  /**
   * Clearing initialized stops renderFrame feeding the renderer, while lastFrame stays; initialize
   * may set everything up again later.
   */
  fun releaseRenderer() {
    synchronized(frameLock) { initialized = false }
    surfaceAttached = false
    renderer.release()
  }

  /**
   * Once disposed, renderFrame rejects frames and initialize returns immediately.
   */
  fun dispose() {
    synchronized(frameLock) {
      disposed = true
      lastFrame?.release()
      lastFrame = null
    }
    onFrameDecoded = null
    releaseRenderer()
  }
}

/**
 * Returns an independent I420 copy that the caller owns and must release, keeping rotation and
 * timestamp. The converted source is always released, and the new buffer is released if the copy
 * throws.
 */
fun copyScreenShareFrame(frame: VideoFrame): VideoFrame? {
  val source = frame.buffer.toI420() ?: return null
  return try {
    val target = JavaI420Buffer.allocate(source.width, source.height)
    try {
      YuvHelper.I420Copy(
        source.dataY,
        source.strideY,
        source.dataU,
        source.strideU,
        source.dataV,
        source.strideV,
        target.dataY,
        target.strideY,
        target.dataU,
        target.strideU,
        target.dataV,
        target.strideV,
        source.width,
        source.height
      )
      VideoFrame(target, frame.rotation, frame.timestampNs)
    } catch (error: Throwable) {
      target.release()
      throw error
    }
  } finally {
    source.release()
  }
}

/**
 * Largest size with the source's aspect ratio that fits the container, rounded per side; any
 * non-positive input yields 0 to 0.
 */
fun screenShareContainedSize(
  containerWidth: Int,
  containerHeight: Int,
  sourceWidth: Int,
  sourceHeight: Int
): Pair<Int, Int> {
  if (containerWidth <= 0 || containerHeight <= 0 || sourceWidth <= 0 || sourceHeight <= 0) {
    return 0 to 0
  }
  val scale = min(
    containerWidth / sourceWidth.toDouble(),
    containerHeight / sourceHeight.toDouble()
  )
  return (sourceWidth * scale).roundToInt() to (sourceHeight * scale).roundToInt()
}
