package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun runSetCameraEnabled(
  callId: String,
  enabled: Boolean,
  promise: Promise,
) {
  runCatching {
    NativeCallSessionManager.setCameraEnabled(callId, enabled)
  }.onSuccess {
    // Resolves plain true; the resulting camera state is not returned.
    promise.resolve(true)
  }.onFailure {
    promise.reject("ERR_NATIVE_CALL_CAMERA", it)
  }
}
