package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun NativeCallSessionModule.flipCamera(promise: Promise) {
  // Resolves true once the flip returns; any exception becomes a rejection coded
  // ERR_NATIVE_CALL_FLIP.
  runCatching {
    NativeCallSessionManager.flipCamera()
  }
    .onSuccess { promise.resolve(true) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_FLIP", it) }
}
