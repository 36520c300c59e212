package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun NativeCallSessionModule.startOrAttachCallAndResolve(callId: String, promise: Promise) {
  // Resolves with the manager's current state, not with the start call's return value.
  runCatching { NativeCallSessionManager.startOrAttachCall(callId) }
    .onSuccess { promise.resolve(stateToMap(NativeCallSessionManager.currentState())) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_START", it) }
}
