/*
 * Bridges two JavaScript calls. One resumes native call diagnostic delivery using the application
 * context; the other writes a line supplied by JavaScript to logcat under the TalrilinJs tag.
 */
package ru.talrilin.messenger.system

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import ru.talrilin.messenger.calling.NativeCallDiagnosticDelivery

class DiagnosticsModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "DiagnosticsModule"

  @ReactMethod
  fun resumeCallDiagnostics() {
    NativeCallDiagnosticDelivery.resume(reactContext.applicationContext)
  }

  // Logs every call at WARN level, truncating the event name and payload.
  @ReactMethod
  fun log(event: String, payload: String?) {
    // A null payload logs as the event name followed by a single space.
    Log.w("TalrilinJs", event.take(160) + " " + (payload?.take(6000).orEmpty()))
  }
}
