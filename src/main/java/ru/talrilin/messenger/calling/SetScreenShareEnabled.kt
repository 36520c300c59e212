package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

// Only reports the current screen share state; nothing is enabled here.
internal fun runSetScreenShareEnabled(
  callId: String,
  promise: Promise,
  module: NativeCallSessionModule,
) {
  runCatching {
    NativeCallSessionManager.getScreenShareState(callId)
  }.onSuccess {
    promise.resolve(module.screenShareStateToMap(it))
  }.onFailure {
    // Any failure while reading the state is rejected under the unsupported code, whatever its
    // cause.
    promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_UNSUPPORTED", it)
  }
}
