/*
 * Immutable data holder for one call's identifiers, status, join details, participant count and
 * endpoint summaries.
 */
package ru.talrilin.messenger.calling

data class NativeCallSnapshot(
    val id: String,
    val kind: String,
    val status: String,
    val roomName: String,
    val joinToken: String,
    val currentDeviceState: String,
    val participantCount: Int,
    val endpoints: List<NativeCallEndpointSummary>,
)
