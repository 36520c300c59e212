package ru.talrilin.messenger.calling

import android.util.Log
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock

// Retries the room connection after a recoverable disconnect and marks the call as failed once retries run out.
internal suspend fun NativeCallSessionManager.recoverRoomDisconnect(callId: String) {
  val attempts = roomReconnectAttempts
  val outcome = runNativeCallRecovery(attempts) { attempt ->
    mutex.withLock {
      if (currentCall?.id != callId) return@runNativeCallRecovery CallRecoveryOutcome.TERMINAL
      // Another path already restored the room, so there is nothing to reconnect.
      if (room != null && room?.state != Room.State.DISCONNECTED) {
        return@runNativeCallRecovery CallRecoveryOutcome.RECOVERED
      }
      roomReconnectAttempts = attempt
    }
    try {
      // Fetched outside the lock so the HTTP request doesn't block other call operations. The call
      // is re-checked afterwards because it may have changed meanwhile.
      val snapshot = apiOrThrow().getCall(callId)
      return@runNativeCallRecovery mutex.withLock {
        val active = currentCall?.takeIf { it.id == callId }
          ?: return@withLock CallRecoveryOutcome.TERMINAL
        if (!isRecoverableNativeRoomDisconnect(snapshot)) {
          publishState(snapshot, "ended", false)
          disconnectInternal("server_not_recoverable:$callId")
          return@withLock CallRecoveryOutcome.TERMINAL
        }
        if (room == null || room?.state == Room.State.DISCONNECTED) {
          publishState(active, "reconnecting", true)
          connectToCall(snapshot)
        }
        CallRecoveryOutcome.RECOVERED
      }
    } catch (error: CancellationException) {
      // Cancellation must propagate instead of counting as a failed attempt to retry.
      throw error
    } catch (error: Exception) {
      // Authorization or missing-call responses won't change on retry, so the session is torn down
      // instead.
      if (error is NativeCallHttpException && error.status in setOf(401, 403, 404)) {
        mutex.withLock {
          if (currentCall?.id == callId) disconnectInternal("recovery_membership_rejected:$callId")
        }
        return@runNativeCallRecovery CallRecoveryOutcome.TERMINAL
      }
      Log.w("TalrilinNativeCall", "native call recovery attempt failed attempt=$attempt category=${error.javaClass.simpleName}")
      return@runNativeCallRecovery CallRecoveryOutcome.RETRY
    }
  }
  // Failure is shown only if this call is still the current one.
  if (outcome == CallRecoveryOutcome.EXHAUSTED) {
    mutex.withLock {
      currentCall?.takeIf { it.id == callId }?.let { active ->
        publishState(
          active,
          "failed",
          true,
          "Не удалось восстановить соединение. Попробуйте подключиться снова.",
        )
      }
    }
  }
}
