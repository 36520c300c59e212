package ru.talrilin.messenger.calling

import kotlinx.coroutines.sync.withLock

private suspend fun NativeCallSessionManager.disconnectAndClear1() {
    // Holding the mutex stops teardown from interleaving with other mutex holders.
    mutex.withLock {
        disconnectInternal("cleared")
    }
}
