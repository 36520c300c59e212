package ru.talrilin.messenger.calling

/**
 * When success is false, the bridge falls back to a notification. The reason is logged on both
 * paths.
 */
data class TelecomIncomingCallResult(
    val success: Boolean,
    val reason: String,
)
