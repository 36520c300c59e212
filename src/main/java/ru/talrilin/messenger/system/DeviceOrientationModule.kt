/*
 * Turns raw sensor angles into one of four named device orientations and pushes each change to
 * JavaScript as a TalrilinDeviceOrientationChanged event. The sensor is enabled only while the
 * host is resumed and at least one JavaScript subscriber is counted. addListener and
 * removeListeners change that count on the UI queue thread, and the lifecycle callbacks change the
 * resumed flag; each of them then calls updateSensor. The last mapped orientation is cached, so
 * getCurrentOrientation answers without reading the sensor, and repeated readings emit nothing.
 */
package ru.talrilin.messenger.system

import android.hardware.SensorManager
import android.view.OrientationEventListener
import android.view.Surface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Maps an angle to a name and leaves 30-degree gaps between the bands, so a reading in a gap
 * returns null and the caller keeps its previous value. For example, angle 80 with offset 0 gives
 * landscape_right, and angle 300 with offset 90 wraps to 30 and gives portrait.
 */
fun callContentOrientation(angle: Int, portraitOffset: Int = 0): String? {
  // This also rejects OrientationEventListener.ORIENTATION_UNKNOWN, which is -1.
  if (angle !in 0..359) {
    return null
  }
  val deviceOrientation = (angle + portraitOffset) % 360

  return when (deviceOrientation) {
    in 0..30, in 330..359 -> "portrait"
    in 60..120 -> "landscape_right"
    in 150..210 -> "portrait_upside_down"
    in 240..300 -> "landscape_left"
    else -> null
  }
}

class DeviceOrientationModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context),
    LifecycleEventListener {
  override fun getName(): String = "TalrilinDeviceOrientation"

  private var listeners = 0
  private var orientation = "portrait"
  private var resumed = false

  private val sensor =
      object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL) {
        override fun onOrientationChanged(angle: Int) {
          val value = callContentOrientation(angle, portraitOffset()) ?: return
          if (value == orientation) {
            return
          }

          orientation = value
          if (listeners > 0 && context.hasActiveReactInstance()) {
            val payload = Arguments.createMap().apply { putString("orientation", value) }
            context
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("TalrilinDeviceOrientationChanged", payload)
          }
        }
      }

  override fun initialize() {
    super.initialize()
    context.addLifecycleEventListener(this)
  }

  @ReactMethod
  fun getCurrentOrientation(promise: Promise) {
    promise.resolve(orientation)
  }

  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") event: String) {
    context.runOnUiQueueThread {
      listeners += 1
      updateSensor()
    }
  }

  @ReactMethod
  fun removeListeners(count: Double) {
    context.runOnUiQueueThread {
      // The count is clamped at zero, so removing more listeners than were added cannot make it
      // negative.
      listeners = (listeners - count.toInt()).coerceAtLeast(0)
      updateSensor()
    }
  }

  private fun updateSensor() {
    if (resumed && listeners > 0 && sensor.canDetectOrientation()) {
      sensor.enable()
    } else {
      sensor.disable()
    }
  }

  private fun portraitOffset(): Int {
    val display = reactApplicationContext.currentActivity?.windowManager?.defaultDisplay ?: return 0
    val width = display.mode.physicalWidth
    val height = display.mode.physicalHeight
    // On a display whose physical mode is wider than it is tall, angles are shifted by 90 before
    // mapping, or by 270 when the display rotation is ROTATION_270.
    if (width <= height) return 0
    return if (display.rotation == Surface.ROTATION_270) 270 else 90
  }

  override fun onHostResume() {
    resumed = true
    updateSensor()
  }

  override fun onHostPause() {
    resumed = false
    updateSensor()
  }

  override fun onHostDestroy() {
    resumed = false
    updateSensor()
  }

  override fun invalidate() {
    context.removeLifecycleEventListener(this)
    context.runOnUiQueueThread {
      listeners = 0
      sensor.disable()
    }
    super.invalidate()
  }
}
