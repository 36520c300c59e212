package ru.talrilin.messenger.calling

import android.util.Log
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/**
 * Never returns; runs every two seconds until the coroutine is cancelled, checking under the
 * session mutex.
 */
internal suspend fun NativeCallSessionManager.watchMicrophoneContinuity(callId: String) {
    while (true) {
        delay(2000L)
        mutex.withLock {
            checkMicrophoneContinuity(callId)
        }
    }
}

private suspend fun NativeCallSessionManager.checkMicrophoneContinuity(callId: String) {
    val activeCall = currentCall ?: return
    if (activeCall.id != callId) {
        return
    }
    val activeRoom = room ?: return
    // A muted microphone is left alone: no foreground reconcile, no republish and no forced audio route.
    val currentDevice = activeCall.endpoints.firstOrNull { endpoint -> endpoint.isCurrentDevice() }
    if (currentDevice?.microphoneMuted == true) {
        return
    }
    if (activeCall.currentDeviceState != "joined") {
        return
    }

    if (!ActiveCallForegroundServiceController.isForegroundForCall(activeCall.id)) {
        val retrySignal = NativeCallForegroundEligibility.retrySignalVersion()
        // Skip the retry while the eligibility retry signal is unchanged since the last failed
        // acquire, so a failure is not repeated or republished every tick.
        if (foregroundServiceRetrySignalVersion == retrySignal) {
            return
        }
        Log.w("TalrilinNativeCall", "foreground service missing during unmuted native call; reconciling callId=${activeCall.id}")
        val result = acquireForegroundService(activeCall, sessionFlow.value?.phase ?: "joined")
        foregroundServiceGeneration = result.generation
        if (result.ok) {
            // Clear the recorded signal so a later loss of the service is reconciled at once.
            foregroundServiceRetrySignalVersion = -1L
        } else {
            foregroundServiceRetrySignalVersion = retrySignal
            // A failed acquire ends this tick before audio or microphone repair.
            publishState(activeCall, phase = "failed", joined = true, error = result.errorMessage)
            return
        }
    }

    if (audioFocusState != "gained") {
        Log.w(
            "TalrilinNativeCall",
            "audio focus missing during unmuted native call; reconfiguring callId=${activeCall.id} state=$audioFocusState",
        )
        configureAudioSession()
        // A blank selected output falls back to the default route for the call kind.
        applyAudioRoute(selectedAudioOutput.ifBlank { resolveDefaultAudioRoute(activeCall.kind) })
    }
    if (hasUsableLocalMicrophone(activeRoom)) {
        return
    }

    Log.w(
        "TalrilinNativeCall",
        "local microphone publication missing during unmuted native call; republishing callId=${activeCall.id} locked=${isDeviceLocked()} phase=${sessionFlow.value?.phase.orEmpty()}",
    )
    // A republish failure is only logged; state is still published.
    runCatching {
        syncLocalMicrophoneEnabled(activeRoom, enabled = true)
    }.onFailure { error ->
        Log.w("TalrilinNativeCall", "microphone continuity republish failed callId=${activeCall.id} error=${error.message}", error)
    }
    publishState(activeCall, phase = sessionFlow.value?.phase ?: "joined", joined = sessionFlow.value?.joined == true)
}
