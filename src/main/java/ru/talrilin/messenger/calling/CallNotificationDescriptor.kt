/*
 * Builds an immutable description of a call notification from one of three sources: a React Native
 * map, a decoded incoming-call push, or the extras of an Android Intent. The map and Intent
 * factories trim the text fields and return null when the id, title, category or call id ends up
 * empty. The push factory fills the fixed fields itself. notificationId turns the string id into a
 * non-negative Int, so the same descriptor id always gives the same integer.
 */
package ru.talrilin.messenger.calling

import android.content.Intent
import com.facebook.react.bridge.ReadableMap

data class CallNotificationDescriptor(
    val id: String,
    val title: String,
    val body: String,
    val categoryIdentifier: String,
    val sticky: Boolean,
    val sound: Boolean,
    val callId: String,
    val microphoneMuted: Boolean = false,
    val recipientUserId: String = "",
    val invitationGeneration: Long = 1,
    val startedAtMs: Long = 0
) {
    /**
     * Folds the id's hash to a non-negative value; a hash of -42 becomes 42. Two different ids can
     * still map to the same number.
     */
    fun notificationId(): Int {
        val hash = id.hashCode()
        // abs(Int.MIN_VALUE) would still be negative
        return if (hash == Int.MIN_VALUE) 0 else kotlin.math.abs(hash)
    }

    companion object {
        fun fromReadableMap(map: ReadableMap): CallNotificationDescriptor? {
            // Call-specific fields live in the nested data map, and a missing or null data map
            // leaves them all at their defaults.
            val data = if (map.hasKey("data") && !map.isNull("data")) {
                map.getMap("data")
            } else {
                null
            }
            // The snake_case key wins when both are present; a missing call id becomes an empty
            // string, which the check below then rejects.
            val callId = when {
                data?.hasKey("call_id") == true && !data.isNull("call_id") -> data.getString("call_id")
                data?.hasKey("callId") == true && !data.isNull("callId") -> data.getString("callId")
                else -> null
            }?.trim().orEmpty()
            val id = map.getString("id")?.trim().orEmpty()
            val title = map.getString("title")?.trim().orEmpty()
            val body = map.getString("body")?.trim().orEmpty()
            val categoryIdentifier = map.getString("categoryIdentifier")?.trim().orEmpty()

            // The body is allowed to be empty, but these four fields must be present.
            if (id.isEmpty() || title.isEmpty() || categoryIdentifier.isEmpty() || callId.isEmpty()) {
                return null
            }

            val sticky = map.getBoolean("sticky")
            val sound = map.getBoolean("sound")
            val recipientUserId = if (data?.hasKey("recipient_user_id") == true && !data.isNull("recipient_user_id")) data.getString("recipient_user_id").orEmpty() else ""
            // Numbers cross the React Native bridge as doubles, so the generation is read as a
            // double and truncated, for example 3.0 becomes 3.
            val invitationGeneration = if (data?.hasKey("invitation_generation") == true && !data.isNull("invitation_generation")) data.getDouble("invitation_generation").toLong() else 1L
            val microphoneMuted = if (data?.hasKey("microphoneMuted") == true && !data.isNull("microphoneMuted")) data.getBoolean("microphoneMuted") else false

            return CallNotificationDescriptor(id, title, body, categoryIdentifier, sticky, sound, callId, microphoneMuted, recipientUserId, invitationGeneration)
        }

        /**
         * For a call id "abc" the id is "call:incoming:abc", so each call keeps the same
         * notification id. Incoming calls are always sticky and play sound.
         */
        fun fromIncomingPush(payload: IncomingCallPushPayload): CallNotificationDescriptor =
            CallNotificationDescriptor(
                id = "call:incoming:${payload.callId}",
                title = payload.callerName,
                body = if (payload.kind == "video") "Входящий видеозвонок" else "Входящий аудиозвонок",
                categoryIdentifier = "call_incoming",
                sticky = true,
                sound = true,
                callId = payload.callId,
                recipientUserId = payload.recipientUserId,
                invitationGeneration = payload.invitationGeneration
            )

        fun fromIntent(intent: Intent?): CallNotificationDescriptor? {
            if (intent == null) {
                return null
            }
            val id = intent.getStringExtra("descriptor_id")?.trim().orEmpty()
            val title = intent.getStringExtra("descriptor_title")?.trim().orEmpty()
            val body = intent.getStringExtra("descriptor_body")?.trim().orEmpty()
            val categoryIdentifier = intent.getStringExtra("descriptor_category")?.trim().orEmpty()
            val callId = intent.getStringExtra("descriptor_call_id")?.trim().orEmpty()
            if (id.isEmpty() || title.isEmpty() || categoryIdentifier.isEmpty() || callId.isEmpty()) {
                return null
            }
            // A missing sticky extra means sticky and a missing sound extra means silent. The
            // generation is clamped so that 0 or -3 becomes 1.
            return CallNotificationDescriptor(
                id = id,
                title = title,
                body = body,
                categoryIdentifier = categoryIdentifier,
                sticky = intent.getBooleanExtra("descriptor_sticky", true),
                sound = intent.getBooleanExtra("descriptor_sound", false),
                callId = callId,
                microphoneMuted = intent.getBooleanExtra("descriptor_microphone_muted", false),
                recipientUserId = intent.getStringExtra("descriptor_recipient_user_id").orEmpty(),
                invitationGeneration = intent.getLongExtra("descriptor_invitation_generation", 1L).coerceAtLeast(1L)
            )
        }
    }
}
