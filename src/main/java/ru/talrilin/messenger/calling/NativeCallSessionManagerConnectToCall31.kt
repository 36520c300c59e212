package ru.talrilin.messenger.calling

import io.livekit.android.room.Room

private suspend fun NativeCallSessionManager.connectToCall3(
    nextRoom: Room,
) {
    // A room replaced in the meantime must not publish state over the newer call.
    if (room !== nextRoom) {
        return
    }
    currentCall?.let { activeCall ->
        publishState(activeCall, sessionFlow.value?.phase ?: "joined", sessionFlow.value?.joined == true)
    }
}
