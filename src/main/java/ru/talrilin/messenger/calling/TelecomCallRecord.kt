package ru.talrilin.messenger.calling

/**
 * Fields are mutable so the registry can update a record in place. New records start ringing with
 * no connection.
 */
data class TelecomCallRecord(
    val callId: String,
    var kind: String,
    var callerName: String,
    var source: String,
    var receivedAtMs: Double,
    var state: String = "ringing",
    var connection: TalrilinTelecomConnection? = null,
    var incomingUiLaunched: Boolean = false,
    var callerAvatarUrl: String = "",
)
