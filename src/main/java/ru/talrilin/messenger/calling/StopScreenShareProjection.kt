package ru.talrilin.messenger.calling

internal suspend fun NativeCallSessionManager.stopScreenShareProjection(callId: String) {
  handleScreenShareProjectionStopped(callId)
}
