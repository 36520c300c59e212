package ru.talrilin.messenger.calling

import android.content.Context
import android.util.Log
import kotlinx.coroutines.sync.withLock

private suspend fun NativeCallSessionManager.disconnectAndClearIfMatches1(
    context: Context,
    normalizedCallId: String,
) {
    mutex.withLock {
        // Uses the stored id when no call is held in memory.
        val activeCallId = currentCall?.id ?: NativeCallRuntimeStore.readActiveCallId(context)
        // A request for another call, or for none when no id is known, is ignored so it cannot end
        // the active call.
        if (activeCallId != normalizedCallId) {
            Log.d(
                "TalrilinNativeCall",
                "disconnectAndClearIfMatches ignored stale callId=$normalizedCallId activeCallId=${activeCallId.orEmpty()}",
            )
            return@withLock
        }
        disconnectInternal("cleared:$normalizedCallId")
    }
}
