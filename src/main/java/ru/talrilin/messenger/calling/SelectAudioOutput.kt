package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun runSelectAudioOutput(
  callId: String,
  route: String?,
  promise: Promise,
  module: NativeCallSessionModule,
) {
  // Same flow as device selection, but failures use their own route error code.
  runCatching {
    NativeCallSessionManager.selectAudioOutput(callId, route)
  }.onSuccess {
    promise.resolve(module.audioDeviceRouteInfoToMap(it))
  }.onFailure {
    promise.reject("ERR_NATIVE_CALL_AUDIO_ROUTE", it)
  }
}
