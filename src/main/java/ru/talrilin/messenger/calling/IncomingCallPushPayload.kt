/*
 * Turns an incoming call push's string map into an IncomingCallPushPayload and classifies what
 * that push means for a ringing call. fromRemoteMessage passes the message data and sent time to
 * fromData. fromData trims each field, tries several alternative key spellings in a fixed order,
 * and fills any gaps from fixed defaults or from the event type. lifecycleAction then maps the
 * parsed event type, status and recipient state to one IncomingCallLifecycleAction.
 */
package ru.talrilin.messenger.calling

import com.google.firebase.messaging.RemoteMessage

data class IncomingCallPushPayload(
    val callId: String,
    val recipientUserId: String = "",
    val invitationGeneration: Long = 1,
    val recipientState: String = "",
    val resolvingDeviceId: String = "",
    val reason: String = "",
    val conferenceId: String = "",
    val conferenceSessionId: String = "",
    val eventType: String = "call.invite",
    val kind: String = "audio",
    val status: String = "ringing",
    val callerName: String = "Звонок",
    val source: String = "android_push_message",
    val receivedAtMs: Double = System.currentTimeMillis().toDouble(),
    val serverTimestampMs: Double = System.currentTimeMillis().toDouble(),
    val callerAvatarUrl: String = "",
) {
    /**
     * Checks run in order, so a terminal status outranks call.invite.resolved and the recipient
     * state: type "call.invite.resolved" with status "ended" gives TERMINATE. Type
     * "conference.invite.resolved" always gives RESOLVE_INVITATION, whatever its status.
     */
    fun lifecycleAction(): IncomingCallLifecycleAction = when {
        eventType == "conference.invite.resolved" -> IncomingCallLifecycleAction.RESOLVE_INVITATION
        status in setOf("ended", "declined", "cancelled", "missed") -> IncomingCallLifecycleAction.TERMINATE
        eventType == "call.invite.resolved" ||
            recipientState in setOf("joined", "declined", "left", "missed") ->
            IncomingCallLifecycleAction.RESOLVE_INVITATION
        else -> IncomingCallLifecycleAction.NONE
    }

    companion object {
        private fun normalized(value: String?): String = value?.trim().orEmpty()

        // Bridge rooms carry the dialled phone number in their name; show it as the caller label.
        private fun phoneLabelFromBridgeRoomName(value: String): String {
            val room = normalized(value)
            // Prefix may be "talrilin", "talrilin-" or "talrilin_" before "bridge", any case. The first run
            // of 7–15 digits is used, e.g. "talrilin_bridge-1234567-x" gives "Phone 1234567".
            if (!Regex("^iskra[-_]?bridge[-_]", RegexOption.IGNORE_CASE).containsMatchIn(room)) return ""
            // A longer run of digits yields only its first 15 digits. A room name with no run of
            // at least 7 digits yields an empty label.
            val digits = Regex("\\d{7,15}").find(room)?.value.orEmpty()
            return if (digits.isNotEmpty()) "Phone $digits" else ""
        }

        fun fromRemoteMessage(message: RemoteMessage): IncomingCallPushPayload? {
            return fromData(message.data, message.sentTime)
        }

        fun fromData(data: Map<String, String>, sentTime: Long = 0): IncomingCallPushPayload? {
            val conferenceSessionId = normalized(data["conference_session_id"])
            // A conference session id overrides any call id, so session "s1" gives callId
            // "conference:s1".
            val callId = if (conferenceSessionId.isNotEmpty()) {
                "conference:$conferenceSessionId"
            } else {
                normalized(data["call_id"]).ifEmpty { normalized(data["callId"]) }
            }
            if (callId.isEmpty()) return null

            val eventType = normalized(data["type"])
            val status = normalized(data["status"])
                .ifEmpty { normalized(data["call_status"]) }
                .ifEmpty {
                    // This is used only when both status keys are blank. An empty or unknown type
                    // counts as ringing.
                    when (eventType) {
                        "call.invite" -> "ringing"
                        "call.active", "call.invite.resolved", "conference.invite.resolved" -> "active"
                        "call.ended" -> "ended"
                        "call.cancelled" -> "cancelled"
                        "call.declined" -> "declined"
                        "call.missed" -> "missed"
                        else -> "ringing"
                    }
                }
            val rawKind = normalized(data["kind"])
                .ifEmpty { normalized(data["call_kind"]) }
                .ifEmpty { normalized(data["callKind"]) }
                .ifEmpty { normalized(data["call_type"]) }
                .ifEmpty { normalized(data["callType"]) }
                .ifEmpty { normalized(data["media_type"]) }
                .ifEmpty { normalized(data["mediaType"]) }
                .lowercase()
            // Any kind other than "video" after lowercasing, including a missing kind, becomes
            // "audio".
            val kind = if (rawKind == "video") "video" else "audio"
            val roomName = normalized(data["room_name"]).ifEmpty { normalized(data["roomName"]) }
            val bridgeCallerName = phoneLabelFromBridgeRoomName(roomName)
            // A bridge phone label outranks every name key. The room name and then "Звонок" are
            // the last fallbacks.
            val callerName = bridgeCallerName
                .ifEmpty { normalized(data["caller_name"]) }
                .ifEmpty { normalized(data["callerName"]) }
                .ifEmpty { normalized(data["display_name"]) }
                .ifEmpty { normalized(data["displayName"]) }
                .ifEmpty { normalized(data["title"]) }
                .ifEmpty { roomName }
                .ifEmpty { "Звонок" }
            // An unparsable value falls through to the next source. Because fromData's default
            // sentTime is 0, the current clock is used when no timestamp key parses.
            val serverTimestampMs = data["server_timestamp_ms"]?.toDoubleOrNull()
                ?: data["serverTimestampMs"]?.toDoubleOrNull()
                ?: if (sentTime <= 0L) System.currentTimeMillis().toDouble() else sentTime.toDouble()

            // The generation is at least 1, so "0", "-3" or non-numeric text all give 1. The
            // source, receivedAtMs and callerAvatarUrl fields keep their constructor defaults.
            return IncomingCallPushPayload(
                callId = callId,
                recipientUserId = normalized(data["recipient_user_id"]),
                invitationGeneration = data["invitation_generation"]?.toLongOrNull()?.coerceAtLeast(1) ?: 1,
                recipientState = normalized(data["recipient_state"]),
                resolvingDeviceId = normalized(data["resolving_device_id"]),
                reason = normalized(data["reason"]),
                conferenceId = normalized(data["conference_id"]),
                conferenceSessionId = conferenceSessionId,
                eventType = eventType.ifEmpty { "call.invite" },
                kind = kind,
                status = status,
                callerName = callerName,
                serverTimestampMs = serverTimestampMs,
            )
        }
    }
}
