package ru.talrilin.messenger.calling

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import io.livekit.android.room.Room
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object NativeCallSessionManager {
    private val sessionFlow = MutableStateFlow<NativeCallSessionState?>(null)
    internal val mutex = Mutex()

    private var appContext: Context? = null
    private var api: NativeCallApi? = null
    private var room: Room? = null
    private var currentCall: NativeCallSnapshot? = null
    private var selectedAudioOutput: String = ""
    private var audioRouteError: String = ""

    suspend fun setMicrophoneMuted(callId: String, muted: Boolean) {
        mutex.withLock {
            // Without an active room there is nothing to mute or report.
            val activeRoom = room ?: return@withLock
            // The local track changes before the server call, so if updateParticipant throws, the
            // microphone stays changed while currentCall and the published state keep their old
            // values.
            syncLocalMicrophoneEnabled(activeRoom, !muted)
            val snapshot = apiOrThrow().updateParticipant(callId, muted)
            currentCall = snapshot
            // Keeps the existing phase ("joined" when no state was published yet) and always
            // reports the session as joined.
            publishState(
                snapshot,
                sessionFlow.value?.phase ?: "joined",
                true,
            )
        }
    }

    /**
     * Same behaviour and same lock as selectAudioDevice.
     */
    suspend fun selectAudioOutput(callId: String, route: String): NativeCallAudioDeviceRouteInfo = selectAudioDevice(callId, route)

    /**
     * Holds the mutex for up to about 5 seconds of polling, so other locked session calls wait
     * behind a route change.
     */
    suspend fun selectAudioDevice(callId: String, route: String): NativeCallAudioDeviceRouteInfo = mutex.withLock {
        val snapshot = currentCall ?: apiOrThrow().getCall(callId)
        // For a call other than the current one, no route is applied; only the current route info
        // is returned.
        if (snapshot.id != callId) {
            return@withLock getAudioDeviceRouteInfo(route)
        }
        // A route that normalizes to blank falls back to the default for the call kind.
        val requestedRoute = normalizeAudioRoute(route).ifBlank { resolveDefaultAudioRoute(snapshot.kind) }
        applyAudioRoute(requestedRoute)
        // Wait up to 5 seconds for the system to report the requested route.
        val deadline = SystemClock.elapsedRealtime() + 5_000
        // Polls every 100 ms, about 50 checks in total, and stops early once the route matches or
        // a route error is recorded.
        while (audioRouteError.isBlank() && getAudioDeviceRouteInfo(requestedRoute).currentAudioOutput != requestedRoute && SystemClock.elapsedRealtime() < deadline) {
            delay(100)
        }
        // An earlier route error is kept rather than replaced by the timeout message.
        if (audioRouteError.isBlank() && getAudioDeviceRouteInfo(requestedRoute).currentAudioOutput != requestedRoute) {
            audioRouteError = "Audio route confirmation timed out"
        }
        val info = getAudioDeviceRouteInfo(requestedRoute)
        publishState(snapshot, sessionFlow.value?.phase ?: "joined", sessionFlow.value?.joined == true)
        info
    }

    fun getAudioRouteInfo(): Map<String, Any?> {
        val context = appContext ?: return mapOf(
            "availableAudioOutputs" to listOf("earpiece", "speaker"),
            "currentAudioOutput" to "",
            "audioRouteError" to audioRouteError,
        )
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val currentRoute = resolveCurrentAudioRoute(audioManager)
        val currentCommDevice =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audioManager.communicationDevice else null
        val devices = availableAudioOutputs().map { type ->
            val label = when (type) {
                "bluetooth", "headset" -> if (currentCommDevice != null && normalizeAudioDeviceType(currentCommDevice.type) == type) {
                    currentCommDevice.productName.toString()
                } else {
                    when (type) {
                        "bluetooth" -> "Bluetooth (устройство выбирает система)"
                        "headset" -> "Проводная гарнитура"
                        else -> "Проводная гарнитура"
                    }
                }
                "speaker" -> "Громкая связь"
                "earpiece" -> "Разговорный динамик"
                else -> "Проводная гарнитура"
            }
            mapOf(
                "id" to type,
                "type" to type,
                "label" to label,
            )
        }
        // Empty when the current route is not among the available outputs.
        val currentDevice = devices.firstOrNull { it["type"] == currentRoute }?.get("label").orEmpty()
        return mapOf(
            "availableAudioOutputs" to availableAudioOutputs(),
            "devices" to devices,
            "currentAudioOutput" to currentRoute,
            "currentAudioDeviceId" to currentRoute,
            "currentAudioOutputName" to currentDevice,
            "audioSessionMode" to when (audioManager.mode) {
                AudioManager.MODE_RINGTONE -> "ringing"
                AudioManager.MODE_IN_CALL -> "in_call"
                AudioManager.MODE_IN_COMMUNICATION -> "in_communication"
                AudioManager.MODE_NORMAL -> "normal"
                else -> "other"
            },
            "systemMicrophoneMuted" to audioManager.isMicrophoneMute,
            "audioOutputVolume" to (
                audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL).toDouble() /
                    audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL).coerceAtLeast(1)
                ),
            "microphonePermission" to if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) "granted" else "denied",
            "currentAudioInput" to "",
            "currentAudioInputName" to "",
            "audioRouteError" to audioRouteError,
        )
    }

    fun getAudioDeviceRouteInfo(requestedAudioDevice: String = selectedAudioOutput): NativeCallAudioDeviceRouteInfo {
        val context = appContext ?: return NativeCallAudioDeviceRouteInfo(
            requestedAudioDevice,
            selectedAudioOutput,
            "",
            "",
            listOf("earpiece", "speaker"),
            listOf("earpiece", "speaker"),
            audioRouteError,
            audioRouteError,
        )
        val audioManager =
            context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val available = availableAudioOutputs()
        val current = resolveCurrentAudioRoute(audioManager)
        // With no route chosen yet, the current system route is reported as the selected one.
        val selected = selectedAudioOutput.ifBlank { current }
        return NativeCallAudioDeviceRouteInfo(
            requestedAudioDevice,
            selected,
            current,
            "",
            available,
            available,
            audioRouteError,
            audioRouteError,
        )
    }

}
