package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

internal suspend fun NativeCallSessionModule.startActiveCallServiceAndResolve(
  callId: String,
  promise: Promise,
  ownerToken: String?,
  metadata: ReadableMap?
) {
  val safeCallId = callId.trim()
  // A blank or whitespace-only id resolves with ok=false instead of rejecting, so the caller still
  // gets a result map.
  if (safeCallId.isEmpty()) {
    promise.resolve(
      activeCallServiceResultToMap(
        ActiveCallServiceResult(
          ok = false,
          phase= "rejected",
          callId= "",
          notificationId = 0,
          reason = "not_active",
          error = "Call id is required"
        )
      )
    )
    return
  }

  // Only thrown failures reject; a refused acquire still resolves its result.
  runCatching {
    ActiveCallForegroundServiceController.acquire(
      context = reactContext.applicationContext,
      callId = safeCallId,
      ownerToken = ownerToken,
      metadata = activeCallServiceMetadata(metadata)
    )
  }
    .onSuccess { promise.resolve(activeCallServiceResultToMap(it)) }
    .onFailure { promise.reject("ERR_NATIVE_CALL_SERVICE_START", it) }
}
