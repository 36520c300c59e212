/*
 * Tracks, for each invitation key, the highest generation seen and the highest generation
 * resolved, both kept in InvitationGenerationStorage. Stale or already resolved invitations are
 * then ignored.
 */
package ru.talrilin.messenger.calling

class IncomingInvitationLedger(private val storage: InvitationGenerationStorage) {
    fun isResolved(key: String, generation: Long): Boolean {
        return generation.coerceAtLeast(1) <= storage.read("resolved:$key")
    }

    fun rememberIncoming(key: String, generation: Long): Boolean {
        val safeGeneration = generation.coerceAtLeast(1)
        if (isResolved(key, safeGeneration)) return false
        val lastSeen = storage.read("seen:$key")
        // An equal generation passes again, so a repeated delivery of the latest invitation
        // returns true.
        if (safeGeneration < lastSeen) return false
        storage.write("seen:$key", safeGeneration)
        return true
    }

    // Records the resolution, but only runs the callback when no newer invitation has been seen.
    fun resolve(key: String, generation: Long, onResolved: () -> Unit = {}): Boolean {
        val safeGeneration = generation.coerceAtLeast(1)
        // The resolved mark only grows, so resolving generation 2 after generation 5 keeps 5.
        storage.write("resolved:$key", maxOf(safeGeneration, storage.read("resolved:$key")))
        if (safeGeneration < storage.read("seen:$key")) return false
        onResolved()
        return true
    }

    companion object {
        fun mayDismissIncoming(state: String?): Boolean = state == null || state == "ringing"
    }
}
