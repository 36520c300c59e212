/*
 * Lets JavaScript set the color of the status bar area and the window background from a color
 * string; the change is applied on the current activity's UI thread. The companion functions need
 * only an activity or a window, not the React context.
 */
package ru.talrilin.messenger.system

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SystemBarsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "SystemBarsModule"

  @ReactMethod
  fun setStatusSurface(color: String) {
    val parsedColor =
        try {
          // A string that Color.parseColor cannot read falls back to white, while a call with no
          // current activity does nothing.
          Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
          Color.WHITE
        }
    val activity = reactApplicationContext.currentActivity ?: return
    activity.runOnUiThread { applyStatusSurface(activity, parsedColor) }
  }

  companion object {
    fun applyStatusSurface(activity: Activity, color: Int) {
      val window = activity.window ?: return
      applyWindowSurface(window, color)
    }

    fun applyWindowSurface(window: Window, color: Int) {
      // Back the system bars with the given color, lay the content out edge to edge
      // and let it extend into the display cutout.
      window.decorView.setBackgroundColor(color)
      window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
      @Suppress("DEPRECATION")
      window.statusBarColor = color
      // Android 11 and later use setDecorFitsSystemWindows. Older versions instead add the
      // deprecated layout-stable and layout-fullscreen flags, keeping any flags already set.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        window.setDecorFitsSystemWindows(false)
      } else {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            window.decorView.systemUiVisibility or
                (
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // The attributes are written back to the window so that the new cutout mode takes effect.
        val attributes = window.attributes
        attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        window.attributes = attributes
      }
    }
  }
}
