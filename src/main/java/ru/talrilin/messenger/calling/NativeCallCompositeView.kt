/*
 * Stacks a full-screen remote video renderer, a fixed-size local preview in the top-end corner and
 * a status label in the top-start corner. Both renderers are handed to NativeCallSessionManager
 * when the view is attached to a window and taken back on detach, so they are bound only while
 * attached. updateStatus replaces the label text.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import io.livekit.android.renderer.SurfaceViewRenderer

class NativeCallCompositeView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
  private val remoteRenderer = SurfaceViewRenderer(context).apply {
    setBackgroundColor(Color.BLACK)
    setZOrderMediaOverlay(false)
  }
  private val localRenderer = SurfaceViewRenderer(context).apply {
    setBackgroundColor(Color.parseColor("#143229"))
    // Media-overlay z-order lets this SurfaceView draw above the remote surface, which keeps the
    // default order.
    setZOrderMediaOverlay(true)
  }
  private val statusBadge = TextView(context).apply {
    setTextColor(Color.WHITE)
    textSize = 14f
    setPadding(24, 12, 24, 12)
    setBackgroundColor(Color.parseColor("#7A0F2A23"))
    text = "Подключение…"
  }

  init {
    addView(remoteRenderer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    addView(localRenderer, LayoutParams(260, 360).apply {
      gravity = Gravity.TOP or Gravity.END
      topMargin = 24
      marginEnd = 24
    })
    addView(statusBadge, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
      gravity = Gravity.TOP or Gravity.START
      topMargin = 24
      marginStart = 24
    })
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    NativeCallSessionManager.bindRemoteRenderer(remoteRenderer)
    NativeCallSessionManager.bindLocalRenderer(localRenderer)
  }

  override fun onDetachedFromWindow() {
    // Unbinding runs before the superclass detach, in reverse of binding after attach.
    NativeCallSessionManager.unbindRemoteRenderer(remoteRenderer)
    NativeCallSessionManager.unbindLocalRenderer(localRenderer)
    super.onDetachedFromWindow()
  }

  fun updateStatus(label: String) {
    statusBadge.text = label
  }
}
