package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun NativeCallSessionModule.setScreenShareEnabledAndResolve(callId: String, enabled: Boolean, promise: Promise) {
  // Any thrown failure rejects the promise instead of escaping; success resolves the returned
  // screen-share state.
  runCatching { NativeCallSessionManager.setScreenShareEnabled(callId, enabled) }
    .onSuccess { promise.resolve(screenShareStateToMap(it)) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE", it) }
}
