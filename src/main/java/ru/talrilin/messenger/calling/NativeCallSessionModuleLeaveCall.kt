package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun NativeCallSessionModule.leaveCall(callId: String, promise: Promise) {
  // Resolves true when leaving succeeds; any thrown failure rejects with ERR_NATIVE_CALL_LEAVE
  // instead.
  runCatching {
    NativeCallSessionManager.leaveCall(callId)
  }
    .onSuccess { promise.resolve(true) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_LEAVE", it) }
}
