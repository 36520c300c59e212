package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun NativeCallSessionModule.screenSharePermissionUnavailable(
  normalizedCallId: String,
  promise: Promise,
) {
  // The setter's returned state is mapped and resolved, so callers get the updated state without a
  // separate query.
  runCatching {
    NativeCallSessionManager.setScreenSharePermissionRequestUnavailable(normalizedCallId)
  }
    .onSuccess { promise.resolve(screenShareStateToMap(it)) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_PERMISSION", it) }
}
