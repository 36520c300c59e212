package ru.talrilin.messenger.calling

private suspend fun NativeCallSessionManager.foregroundServiceRetryListener11(retrySignalVersion: Long) {
    retryDeferredMediaActivation(retrySignalVersion)
}
