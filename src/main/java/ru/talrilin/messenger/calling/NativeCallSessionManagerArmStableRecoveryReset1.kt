package ru.talrilin.messenger.calling

import io.livekit.android.room.Room
import kotlinx.coroutines.delay

// Clears the reconnect counter once the room has stayed connected for 30 seconds.
private suspend fun NativeCallSessionManager.armStableRecoveryReset1(activeRoom: Room) {
    delay(30_000L)
    // If a newer room replaced this one or the connection dropped during the wait, the count is
    // kept.
    if (room === activeRoom && activeRoom.state == Room.State.CONNECTED) {
        roomReconnectAttempts = 0
    }
}
