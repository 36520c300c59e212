package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun NativeCallSessionModule.answerCall(
  callId: String,
  videoEnabled: Boolean,
  promise: Promise,
) {
  // The promise resolves with the state read again after answering, not with anything answerCall
  // returns, so callers see the session as it stands afterward.
  runCatching {
    NativeCallSessionManager.answerCall(callId, videoEnabled)
  }
    .onSuccess { promise.resolve(stateToMap(NativeCallSessionManager.currentState())) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_ANSWER", it) }
}
