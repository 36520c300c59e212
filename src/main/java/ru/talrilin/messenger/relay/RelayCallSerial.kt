package ru.talrilin.messenger.relay

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/// Для одного call-id одновременно выполняется только один action. Разные id
/// не сериализуются. Gate удаляется после последнего использования.
class RelayCallSerial {
    private class Gate(val mutex: Mutex = Mutex(), var users: Int = 0)
    private val gates = mutableMapOf<String, Gate>()

    suspend fun <T> run(id: String, operation: suspend () -> T): T {
        val gate = synchronized(gates) {
            // The user count is taken before locking, so waiting callers keep the gate in the map.
            gates.getOrPut(id) { Gate() }.also { it.users += 1 }
        }
        try {
            gate.mutex.withLock { return operation() }
        } finally {
            synchronized(gates) {
                gate.users -= 1
                // Runs in finally, so failures and cancellations also release the gate.
                if (gate.users == 0) gates.remove(id)
            }
        }
    }
}
