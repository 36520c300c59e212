/*
 * Holds one unwritten value until a write succeeds. A failed write throws but keeps the value, so
 * a later ensure can retry it.
 */
package ru.talrilin.messenger.relay

internal class RelayDurability {
    private var pending: String? = null

    fun ensure(write: (String) -> Boolean) {
        val value = pending ?: return
        check(write(value)) { "Relay storage unavailable" }
        pending = null
    }

    fun commit(value: String, write: (String) -> Boolean) {
        pending = value
        ensure(write)
    }
}
