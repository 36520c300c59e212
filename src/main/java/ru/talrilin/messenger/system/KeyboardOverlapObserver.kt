/*
 * Measures how many pixels of a view the on-screen keyboard covers and calls onOverlapChanged only
 * when that number changes. Both inset dispatches and global layout passes feed update. The attach
 * listener adds the layout listener on attach and removes it on detach, and dispose must be called
 * to drop all three listeners.
 */
package ru.talrilin.messenger.system

import android.view.View
import android.view.ViewTreeObserver
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

class KeyboardOverlapObserver(
    private val view: View,
    private val onOverlapChanged: (Int) -> Unit,
) : ViewTreeObserver.OnGlobalLayoutListener,
    View.OnAttachStateChangeListener {
  /**
   * A computed overlap is at least 0, so resetting this to -1 forces the next update to report a
   * value even if it has not changed.
   */
  private var lastOverlap = -1
  private val surfaceLocation = IntArray(2)
  private val windowLocation = IntArray(2)

  init {
    view.addOnAttachStateChangeListener(this)
    ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
      update(insets)
      insets
    }
    if (view.isAttachedToWindow) {
      onViewAttachedToWindow(view)
    }
  }

  override fun onViewAttachedToWindow(v: View) {
    lastOverlap = -1
    view.viewTreeObserver.addOnGlobalLayoutListener(this)
    ViewCompat.requestApplyInsets(view)
  }

  override fun onViewDetachedFromWindow(v: View) {
    if (view.viewTreeObserver.isAlive) {
      view.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
    lastOverlap = -1
  }

  // Re-reads the insets of the root window on every layout pass.
  override fun onGlobalLayout() {
    ViewCompat.getRootWindowInsets(view)?.let(::update)
  }

  private fun update(insets: WindowInsetsCompat) {
    if (!view.isAttachedToWindow || view.height == 0) {
      return
    }

    val keyboardBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
    view.getLocationOnScreen(surfaceLocation)
    view.rootView.getLocationOnScreen(windowLocation)
    // The keyboard top is the root view's screen top plus the root height minus the IME inset. For
    // example, a root at y 0 with height 2000 and an IME bottom of 800 puts the keyboard top at
    // 1200; a view at y 1000 with height 400 then gives an overlap of 1000 + 400 - 1200 = 200
    // pixels.
    val keyboardTopInWindow = windowLocation[1] + view.rootView.height - keyboardBottom
    val keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime()) && keyboardBottom > 0

    // Report only the part of the surface covered by the keyboard, not the whole
    // window inset.
    val overlap =
        if (!keyboardVisible) {
          0
        } else {
          (surfaceLocation[1] + view.height - keyboardTopInWindow).coerceIn(0, view.height)
        }
    if (overlap == lastOverlap) {
      return
    }

    lastOverlap = overlap
    onOverlapChanged(overlap)
  }

  fun dispose() {
    onViewDetachedFromWindow(view)
    view.removeOnAttachStateChangeListener(this)
    ViewCompat.setOnApplyWindowInsetsListener(view, null)
  }
}
