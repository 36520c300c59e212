/*
 * Exposes the badge manager to React Native JavaScript. Each promise resolves with
 * AppBadgeManager's Boolean success flag, so a failure shows up as false rather than as a
 * rejection.
 */
package ru.talrilin.messenger.system

import android.content.Context
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppBadgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  /**
   * The application context is kept, so these calls do not need a current activity.
   */
  private val appContext: Context = reactContext.applicationContext

  override fun getName(): String = "AppBadgeModule"

  @ReactMethod
  fun setBadgeCount(count: Int, promise: Promise) {
    promise.resolve(AppBadgeManager.setCount(appContext, count))
  }

  // Removes the message notifications from the notification shade.
  @ReactMethod
  fun clearMessageNotifications(promise: Promise) {
    promise.resolve(AppBadgeManager.clearMessageNotifications(appContext))
  }
}
