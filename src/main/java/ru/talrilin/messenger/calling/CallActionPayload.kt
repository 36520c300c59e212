/*
 * Carries one user action on a call. Defaults are evaluated per instance, so each payload gets its
 * own creation time in milliseconds as a Double and a new random UUID as its action id.
 */
package ru.talrilin.messenger.calling

import java.util.UUID

data class CallActionPayload(
    val action: String,
    val callId: String,
    val source: String = "android_notification",
    val receivedAtMs: Double = System.currentTimeMillis().toDouble(),
    val actionId: String = UUID.randomUUID().toString(),
    val recipientUserId: String = "",
    val invitationGeneration: Long = 0L,
    val conferenceId: String = "",
    val sessionId: String = "",
    val videoEnabled: Boolean? = null
)
