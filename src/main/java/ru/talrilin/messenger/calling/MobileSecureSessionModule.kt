/*
 * Exposes session storage to React Native JavaScript through three promise-based bridge methods.
 * Each method delegates to NativeCallRuntimeStore and turns any thrown error into a rejection with
 * its own error code.
 */
package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class MobileSecureSessionModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "MobileSecureSessionModule"

  @ReactMethod
  fun getSessionJson(promise: Promise) {
    try {
      promise.resolve(NativeCallRuntimeStore.readSessionJson(reactContext.applicationContext))
    } catch (error: Throwable) {
      promise.reject("ERR_SECURE_SESSION_READ", error)
    }
  }

  @ReactMethod
  fun setSessionJson(sessionJson: String?, promise: Promise) {
    try {
      NativeCallRuntimeStore.syncSessionJson(reactContext.applicationContext, sessionJson)
      // Resolves true only after the sync returns without throwing.
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("ERR_SECURE_SESSION_WRITE", error)
    }
  }

  @ReactMethod
  fun clearSession(promise: Promise) {
    try {
      // Clears pending invitations first, then the session object, then its JSON copy; if one step
      // throws, the later steps are skipped and the promise is rejected.
      IncomingInvitationStore.clear(reactContext.applicationContext)
      NativeCallRuntimeStore.syncSession(reactContext.applicationContext, null)
      NativeCallRuntimeStore.syncSessionJson(reactContext.applicationContext, null)
      promise.resolve(true)
    } catch (error: Throwable) {
      promise.reject("ERR_SECURE_SESSION_CLEAR", error)
    }
  }
}
