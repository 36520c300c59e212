package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise

internal suspend fun runSelectAudioDevice(
  callId: String,
  route: String?,
  promise: Promise,
  module: NativeCallSessionModule,
) {
  // A manager failure rejects the promise with a device-specific code rather than throwing.
  runCatching {
    NativeCallSessionManager.selectAudioDevice(callId, route)
  }.onSuccess {
    promise.resolve(module.audioDeviceRouteInfoToMap(it))
  }.onFailure {
    promise.reject("ERR_NATIVE_CALL_AUDIO_DEVICE", it)
  }
}
