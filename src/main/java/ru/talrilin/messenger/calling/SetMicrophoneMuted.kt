package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun runSetMicrophoneMuted(
  callId: String,
  muted: Boolean,
  promise: Promise,
) {
  runCatching {
    NativeCallSessionManager.setMicrophoneMuted(callId, muted)
  }.onSuccess {
    // Resolves plain true; the resulting mute state is not returned.
    promise.resolve(true)
  }.onFailure {
    promise.reject("ERR_NATIVE_CALL_MIC", it)
  }
}
