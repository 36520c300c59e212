package ru.talrilin.messenger.calling

import android.util.Log
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

// Follows the room's events for as long as the collecting coroutine lives.
private suspend fun NativeCallSessionManager.connectToCall4(
    nextRoom: Room,
    call: NativeCallSnapshot,
) {
    // Every branch prefers currentCall and only falls back to the snapshot passed in when no call
    // is held.
    nextRoom.events.events.collect { event ->
        when (event) {
            is RoomEvent.Connected -> {
                armStableRecoveryReset(nextRoom)
                // An explicitly selected output wins, and a blank selection falls back to the
                // default route for the call kind.
                applyAudioRoute(selectedAudioOutput.ifBlank { resolveDefaultAudioRoute((currentCall ?: call).kind) })
                forceSubscribeRemoteParticipants(nextRoom)
                syncLocalTrack()
                syncFeaturedRemoteTrack()
                Log.d(
                    "TalrilinNativeCall",
                    "room connected callId=${call.id} remoteParticipants=${nextRoom.remoteParticipants.size}",
                )
                // Joined is published only after tracks are synced, so observers see the tracks
                // already in place.
                publishState(currentCall ?: call, "joined", true)
                updateForegroundService(currentCall ?: call, "joined")
            }

            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackPublished,
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            -> {
                // Track and participant changes keep the current phase and joined flag. With no
                // session yet, phase defaults to joined and joined to false.
                forceSubscribeRemoteParticipants(nextRoom)
                syncLocalTrack()
                syncFeaturedRemoteTrack()
                publishState(currentCall ?: call, sessionFlow.value?.phase ?: "joined", sessionFlow.value?.joined == true)
            }

            is RoomEvent.Reconnecting -> {
                // Cancelling the pending reset stops a flapping connection from clearing the
                // reconnect count.
                stableRecoveryJob?.cancel()
                updateForegroundService(currentCall ?: call, "reconnecting")
                publishState(currentCall ?: call, "reconnecting", true)
            }

            is RoomEvent.Reconnected -> {
                armStableRecoveryReset(nextRoom)
                syncLocalTrack()
                syncFeaturedRemoteTrack()
                publishState(currentCall ?: call, "joined", true)
            }

            is RoomEvent.Disconnected -> {
                // Disconnects and connect failures share one recovery path, and a missing error
                // gives an empty message.
                handleRecoverableRoomDisconnect(
                    nextRoom,
                    call.id,
                    "disconnected",
                    event.error?.message.orEmpty(),
                )
            }

            is RoomEvent.FailedToConnect -> {
                handleRecoverableRoomDisconnect(
                    nextRoom,
                    call.id,
                    "failed_to_connect",
                    event.error?.message.orEmpty(),
                )
            }

            else -> Unit
        }
    }
}
