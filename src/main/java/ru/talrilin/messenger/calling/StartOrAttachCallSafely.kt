package ru.talrilin.messenger.calling

// Failures are swallowed; the result is discarded.
internal suspend fun NativeCallSessionManager.startOrAttachCallSafely(callId: String) {
  runCatching { startOrAttachCall(callId, true) }
}
