/*
 * Bridges shared content from SharedContentStore to JavaScript. Each module instance registers
 * with the store when created and unregisters when invalidated. JavaScript pulls the initial
 * payload through consumeInitialSharedContent, and emitSharedContent sends a payload as a
 * SharedContentReceived device event. Both paths convert payloads to maps with snake-case
 * attachment keys.
 */
package ru.talrilin.messenger.share

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class SharedContentModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  init {
    SharedContentStore.registerModule(this)
  }

  override fun getName(): String = "SharedContentModule"

  /**
   * These empty listener hooks exist so the JavaScript event emitter can call them.
   */
  @ReactMethod
  fun addListener(eventName: String) = Unit

  @ReactMethod
  fun removeListeners(count: Int) = Unit

  @ReactMethod
  fun consumeInitialSharedContent(promise: Promise) {
    try {
      // Resolves null when the store returns no initial payload.
      promise.resolve(SharedContentStore.consumeInitialPayload()?.toWritableMap())
    } catch (error: Throwable) {
      promise.reject("ERR_SHARED_CONTENT_INITIAL", error)
    }
  }

  override fun invalidate() {
    SharedContentStore.unregisterModule(this)
    super.invalidate()
  }

  fun emitSharedContent(payload: SharedContentPayload): Boolean {
    // Returns false without emitting when no React instance is active.
    if (!reactApplicationContext.hasActiveReactInstance()) return false
    reactApplicationContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("SharedContentReceived", payload.toWritableMap())
    return true
  }

  private fun SharedContentPayload.toWritableMap(): WritableMap = Arguments.createMap().apply {
    putString("id", id)
    putString("text", text)
    putArray("attachments", Arguments.createArray().apply {
      attachments.forEach { attachment ->
        pushMap(Arguments.createMap().apply {
          putString("uri", attachment.uri)
          putString("name", attachment.name)
          putString("type", attachment.type)
          putString("client_attachment_id", attachment.clientAttachmentId)
          attachment.width?.let { putInt("width", it) }
          attachment.height?.let { putInt("height", it) }
          // The verified flag is set only when both dimensions are known, never for one alone.
          if (attachment.width != null && attachment.height != null) {
            putBoolean("local_dimensions_verified", true)
          }
        })
      }
    })
    putDouble("receivedAt", receivedAt)
    putString("source", source)
    // The errors key is omitted entirely when there are none.
    if (errors.isNotEmpty()) {
      putArray("errors", Arguments.createArray().apply { errors.forEach { pushString(it) } })
    }
  }
}
