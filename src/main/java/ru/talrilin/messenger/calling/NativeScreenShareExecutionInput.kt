/*
 * Carries one screen-share toggle request plus the readiness facts NativeScreenShareManager checks
 * before starting or stopping.
 */
package ru.talrilin.messenger.calling

data class NativeScreenShareExecutionInput(
    val callId: String,
    val desiredEnabled: Boolean,
    val activeRoomAvailable: Boolean,
    val publicationPresent: Boolean = false,
    val projectionPermissionAvailable: Boolean = false,
    val executorReady: Boolean = false,
)
