/*
 * Immutable snapshot of screen-share publishing for one call; the defaults describe an
 * unsupported, idle share, with the reason taken from the policy's unsupported-reason constant.
 */
package ru.talrilin.messenger.calling

data class NativeCallScreenSharePublishingState(
    val callId: String,
    val desiredEnabled: Boolean = false,
    val publicationPresent: Boolean = false,
    val pending: Boolean = false,
    val status: String = "unavailable",
    val error: String = "",
    val failureReason: String = "",
    val supported: Boolean = false,
    val canStart: Boolean = false,
    val reason: String = NativeCallExecutionPolicy.NATIVE_SCREEN_SHARE_UNSUPPORTED_REASON,
    val updatedAtMs: Long = 0L,
)
