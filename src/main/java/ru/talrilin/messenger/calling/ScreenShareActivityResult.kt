package ru.talrilin.messenger.calling

import android.app.Activity
import android.content.Intent

internal suspend fun runScreenShareActivityResult(
  resultCode: Int,
  data: Intent?,
  pending: NativeCallSessionModule.PendingScreenShareStart,
  module: NativeCallSessionModule,
) {
  // A result other than RESULT_OK, or one with no data intent, is reported as a denied permission.
  if (resultCode == Activity.RESULT_OK && data != null) {
    runCatching {
      // The returned intent is passed on to start sharing; a thrown error rejects the promise
      // instead of propagating.
      NativeCallSessionManager.setScreenShareEnabled(
        pending.callId,
        true,
        data,
      )
    }.onSuccess {
      pending.promise.resolve(module.screenShareStateToMap(it))
    }.onFailure {
      pending.promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE", it)
    }
  } else {
    runCatching {
      NativeCallSessionManager.setScreenSharePermissionDenied(pending.callId)
    }.onSuccess {
      pending.promise.resolve(module.screenShareStateToMap(it))
    }.onFailure {
      pending.promise.reject("ERR_NATIVE_CALL_SCREEN_SHARE_PERMISSION", it)
    }
  }
}
