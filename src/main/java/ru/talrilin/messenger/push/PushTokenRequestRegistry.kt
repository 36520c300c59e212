/*
 * Keeps a FIFO queue of keyed requests and lets only one run at a time. begin enqueues a request.
 * claimNext hands out the oldest accepted entry and marks it running. finish frees the slot and
 * runs the caller's action only if the request was not cancelled meanwhile. A cancelled running
 * entry stays registered with accepted false, so shouldContinue and finish can see the
 * cancellation; a cancelled queued entry is dropped at once. Every public method is synchronized
 * on the instance.
 */
package ru.talrilin.messenger.push

import java.util.ArrayDeque

internal class PushTokenRequestRegistry<T> {
    private data class Entry<T>(
        val value: T,
        var accepted: Boolean = true,
    )

    data class Claimed<T>(val requestId: String, val value: T)

    private val entries = mutableMapOf<String, Entry<T>>()
    private val queuedRequestIds = ArrayDeque<String>()
    private var runningRequestId: String? = null

    @Synchronized
    fun begin(requestId: String, value: T): Boolean {
        if (requestId.isBlank() || entries.containsKey(requestId)) return false
        entries[requestId] = Entry(value)
        queuedRequestIds.addLast(requestId)
        return true
    }

    @Synchronized
    fun claimNext(): Claimed<T>? {
        // There is a single run slot: nothing is handed out while a request holds it.
        if (runningRequestId != null) return null
        while (queuedRequestIds.isNotEmpty()) {
            val requestId = queuedRequestIds.removeFirst()
            val entry = entries[requestId] ?: continue
            if (!entry.accepted) {
                entries.remove(requestId)
                continue
            }
            runningRequestId = requestId
            return Claimed(requestId, entry.value)
        }
        return null
    }

    @Synchronized
    fun shouldContinue(requestId: String): Boolean {
        return runningRequestId == requestId && entries[requestId]?.accepted == true
    }

    @Synchronized
    fun finish(requestId: String, action: (T) -> Unit = {}): Boolean {
        // A stale or repeated finish for an ID that is not running changes nothing and returns
        // false.
        if (runningRequestId != requestId) return false
        runningRequestId = null
        // The entry is removed even when it was cancelled, so begin can reuse the ID afterwards.
        val entry = entries.remove(requestId) ?: return false
        if (!entry.accepted) return false
        // The action runs while the lock is held.
        action(entry.value)
        return true
    }

    @Synchronized
    fun cancel(requestId: String): Boolean {
        val entry = entries[requestId] ?: return false
        if (runningRequestId == requestId) {
            // A running request cannot be stopped, only flagged so that its result is ignored.
            entry.accepted = false
        } else {
            entries.remove(requestId)
            queuedRequestIds.remove(requestId)
        }
        return true
    }

    @Synchronized
    fun isActive(requestId: String): Boolean = entries[requestId]?.accepted == true

    @Synchronized
    fun clear() {
        queuedRequestIds.clear()
        val runningId = runningRequestId
        // The running request stays registered but is marked cancelled so its result is discarded.
        entries.entries.removeIf { it.key != runningId }
        if (runningId != null) {
            entries[runningId]?.accepted = false
        }
    }
}
