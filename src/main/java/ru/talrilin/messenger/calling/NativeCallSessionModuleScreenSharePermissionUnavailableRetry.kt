package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun NativeCallSessionModule.screenSharePermissionUnavailableRetry(
  normalizedCallId: String,
  promise: Promise,
) {
  // This makes the same update as screenSharePermissionUnavailable, so callers get the same state
  // map and error code.
  runCatching {
    NativeCallSessionManager.setScreenSharePermissionRequestUnavailable(normalizedCallId)
  }
    .onSuccess { promise.resolve(screenShareStateToMap(it)) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_PERMISSION", it) }
}
