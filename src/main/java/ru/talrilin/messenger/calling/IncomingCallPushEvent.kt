/*
 * Copies a push payload into a React Native map, either a fresh one or one the caller passes in.
 * Optional string fields are omitted when empty, while kind, status, callerName and source are
 * always written.
 */
package ru.talrilin.messenger.calling

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

fun IncomingCallPushPayload.toWritableMap(
    map: WritableMap = Arguments.createMap()
): WritableMap {
    map.putString("callId", callId)
    map.putString("eventType", eventType)
    if (recipientUserId.isNotEmpty()) map.putString("recipientUserId", recipientUserId)
    // The generation is written as a double, because bridge maps carry numbers as doubles. For
    // example, generation 7 arrives as 7.0.
    map.putDouble("invitationGeneration", invitationGeneration.toDouble())
    if (recipientState.isNotEmpty()) map.putString("recipientState", recipientState)
    if (resolvingDeviceId.isNotEmpty()) {
        map.putString("resolvingDeviceId", resolvingDeviceId)
    }
    if (reason.isNotEmpty()) map.putString("reason", reason)
    if (conferenceId.isNotEmpty()) map.putString("conferenceId", conferenceId)
    if (conferenceSessionId.isNotEmpty()) {
        map.putString("conferenceSessionId", conferenceSessionId)
    }
    map.putString("kind", kind)
    map.putString("status", status)
    map.putString("callerName", callerName)
    map.putString("source", source)
    map.putDouble("receivedAtMs", receivedAtMs)
    map.putDouble("serverTimestampMs", serverTimestampMs)
    return map
}
