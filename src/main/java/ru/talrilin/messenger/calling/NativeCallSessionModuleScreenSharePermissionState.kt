package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun NativeCallSessionModule.screenSharePermissionState(
  normalizedCallId: String,
  promise: Promise,
) {
  // The fetched state goes through screenShareStateToMap before resolving; failures reuse the
  // shared screen-share permission error code.
  runCatching {
    NativeCallSessionManager.getScreenShareState(normalizedCallId)
  }
    .onSuccess { promise.resolve(screenShareStateToMap(it)) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_PERMISSION", it) }
}
