/*
 * Carries a debug URL with the epoch milliseconds at which it was received.
 */
package ru.talrilin.messenger.calling

data class NativeDebugUrlPayload(
    val url: String,
    val receivedAtMs: Double = System.currentTimeMillis().toDouble(),
)
