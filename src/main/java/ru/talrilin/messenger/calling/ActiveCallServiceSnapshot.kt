/*
 * Immutable view of the call service state, where every field defaults to an idle, empty state
 * with no call, owners or error.
 */
package ru.talrilin.messenger.calling

data class ActiveCallServiceSnapshot(
    val phase: ActiveCallServicePhase = ActiveCallServicePhase.IDLE,
    val callId: String = "",
    val generation: Int = 0,
    val owners: Set<String> = emptySet(),
    val metadata: ActiveCallServiceMetadata = ActiveCallServiceMetadata(),
    val errorCode: String = "",
    val errorMessage: String = ""
)
