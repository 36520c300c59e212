package ru.talrilin.messenger.calling

import android.app.KeyguardManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

// Manages native call sessions: foreground service ownership, remote track subscription,
// local microphone sync, audio session setup and routing, and keyguard checks.
object NativeCallSessionManager {
    private var appContext: Context? = null

    private var roomDiagnostics: NativeCallDiagnostics? = null

    private var currentCall: NativeCallSnapshot? = null

    private var foregroundServiceGeneration: Int = 0

    private val sessionFlow = MutableStateFlow<NativeCallSessionState?>(null)

    private var selectedAudioOutput: String = ""

    private var audioRouteError: String = ""

    private var audioFocusState: String = "none"

    private var audioDeviceCallbackRegistered = false

        private var audioDevicePublishRunnable: Runnable? = null

    private val audioDeviceCallbackHandler = Handler(Looper.getMainLooper())

        private fun requireContext(): Context {
                // Throws IllegalStateException until appContext has been set.
                return appContext ?: error("NativeCallSessionManager context is not initialized")
        }


        private fun foregroundServiceMetadata(
                call: NativeCallSnapshot,
                phase: String,
    ): ActiveCallServiceMetadata {
                val selfEndpoint = call.endpoints.firstOrNull { it.isCurrentDevice }
                val update = NativeCallExecutionPolicy.serviceUpdateForPhase(
                        callId = call.id,
                        title = resolveTitle(call),
                        phase = phase,
                        micMuted = selfEndpoint?.microphoneMuted == true,
                        cameraActive = selfEndpoint?.videoEnabled == true && selfEndpoint.cameraMuted != true,
                )
                return ActiveCallServiceMetadata(
                        title = update.title,
                        body = update.body,
                        state = update.state,
                        microphoneMuted = update.microphoneMuted,
                        cameraActive = update.cameraEnabled,
                )
        }

        /**
         * Each owner kind has its own prefix, so the manager, restoration and watchdog tokens for
         * one call never collide. Trimming makes ids that differ only by surrounding whitespace
         * map to the same token.
         */
        private fun foregroundServiceOwner(callId: String): String {
                return "native-manager:${callId.trim()}"
        }

        private fun restorationForegroundServiceOwner(callId: String): String {
                return "restoration:${callId.trim()}"
        }

        private fun watchdogForegroundServiceOwner(callId: String): String {
                return "watchdog:${callId.trim()}"
        }

        private suspend fun acquireForegroundService(
                call: NativeCallSnapshot,
                phase: String,
                ownerToken: String = foregroundServiceOwner(call.id),
    ): ActiveCallServiceResult {
                val context = requireContext()
                return ActiveCallForegroundServiceController.acquire(
                        context = context,
                        callId = call.id,
                        ownerToken = ownerToken,
                        metadata = foregroundServiceMetadata(call, phase),
                )
        }

        private fun updateForegroundService(
                call: NativeCallSnapshot,
                phase: String,
    ): ActiveCallServiceResult {
                val generation = foregroundServiceGeneration
                // A generation of zero or less means no acquire has recorded one. The controller
                // is then not called and a "stale" result is returned.
                if (generation <= 0) {
                        return ActiveCallServiceResult(
                                ok = false,
                                phase = "stale",
                                callId = call.id,
                                generation = generation,
                                reasonCode = "not_active",
                                errorMessage = "Foreground service generation is missing",
                        )
                }
                return ActiveCallForegroundServiceController.update(
                        context = requireContext(),
                        rootCallId = call.id,
                        ownerToken = foregroundServiceOwner(call.id),
                        generation = generation,
                        metadata = foregroundServiceMetadata(call, phase),
                )
        }

        private fun forceSubscribeRemoteParticipants(activeRoom: Room) {
                activeRoom.remoteParticipants.values.forEach { participant ->
                        forceSubscribeParticipantTracks(participant)
                }
        }

        private fun forceSubscribeParticipantTracks(participant: RemoteParticipant) {
                participant.trackPublications.values.forEach { publication ->
                        runCatching {
                                // setSubscribed is looked up by reflection on the concrete publication class
                                val setSubscribed = publication.javaClass.methods.firstOrNull {
                                        it.name == "setSubscribed" &&
                                                it.parameterTypes.size == 1 &&
                                                it.parameterTypes[0] == Boolean::class.javaPrimitiveType
                                }
                                if (setSubscribed != null) {
                                        // Subscribes by default when there is no diagnostics or
                                        // quality policy. A participant with no identity is looked
                                        // up as an empty string.
                                        val shouldSubscribe = roomDiagnostics?.quality?.shouldSubscribe(
                                                participant.identity?.value ?: "",
                                                publication.source,
                                        ) ?: true
                                        setSubscribed.invoke(publication, shouldSubscribe)
                                }
                        }.onFailure { error ->
                                Log.w("TalrilinNativeCall", "force subscribe failed participant=${participant.identity} error=${error.message}", error)
                        }
                }
        }

        private suspend fun syncLocalMicrophoneEnabled(activeRoom: Room, enabled: Boolean) {
                if (!enabled) {
                        activeRoom.localParticipant.setMicrophoneEnabled(false)
                        return
                }

                // If no usable microphone publication appears in time, republish the microphone once.
                activeRoom.localParticipant.setMicrophoneEnabled(true)
                if (waitForUsableLocalMicrophone(activeRoom, timeoutMs = 700L)) {
                        return
                }

                Log.w(
                        "TalrilinNativeCall",
                        "microphone enabled but no usable publication; republishing callId=${currentCall?.id.orEmpty()}",
                )
                // Toggling the microphone off and on forces a new publication. Together with the
                // first wait, the caller waits about 700 + 120 + 1300 ms before the exception is
                // thrown.
                activeRoom.localParticipant.setMicrophoneEnabled(false)
                delay(120L)
                activeRoom.localParticipant.setMicrophoneEnabled(true)
                if (!waitForUsableLocalMicrophone(activeRoom, timeoutMs = 1_300L)) {
                        throw IllegalStateException("Микрофон включен, но аудиодорожка не публикуется.")
                }
        }

        private suspend fun waitForUsableLocalMicrophone(activeRoom: Room, timeoutMs: Long): Boolean {
                val deadline = System.currentTimeMillis() + timeoutMs
                // Polls every 75 ms until the deadline, so 700 ms allows about ten checks.
                // Comparing the difference against zero rather than the two times directly keeps
                // the test correct even if the sum overflows.
                while (System.currentTimeMillis() - deadline < 0) {
                        if (hasUsableLocalMicrophone(activeRoom)) {
                                return true
                        }
                        delay(75L)
                }
                // One last check after the deadline, so a publication that appeared during the
                // final delay still counts.
                return hasUsableLocalMicrophone(activeRoom)
        }

        private fun hasUsableLocalMicrophone(activeRoom: Room): Boolean {
                // Screen-share audio does not count as a microphone, and a muted publication or
                // one with no track is not usable.
                return activeRoom.localParticipant.audioTrackPublications.any { (publication, track) ->
                        publication.source != Track.Source.SCREEN_SHARE_AUDIO &&
                                !publication.muted &&
                                track != null
                }
        }

        private fun configureAudioSession() {
                val context = requireContext()
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                try {
                        // The communication mode is set before focus is requested. Focus is marked
                        // "gained" only if neither call throws.
                        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                        @Suppress("DEPRECATION")
                        audioManager.requestAudioFocus(
                                null,
                                AudioManager.STREAM_VOICE_CALL,
                                AudioManager.AUDIOFOCUS_GAIN,
                        )
                        audioFocusState = "gained"
                        currentCall?.let { activeCall ->
                                CallRingback.audioReady(
                                        context = context,
                                        callId = activeCall.id,
                                        ready = true,
                                )
                        }
                        Log.d(
                                "TalrilinNativeCall",
                                "audio session configured outputs=${availableAudioOutputs().joinToString(",")}",
                        )
                } catch (error: Throwable) {
                        // On any failure the error is kept for routing state and focus is reported
                        // as lost.
                        audioRouteError = error.message.orEmpty()
                        audioFocusState = "lost"
                        Log.w("TalrilinNativeCall", "configure audio session failed error=${error.message}", error)
                }
        }

        private fun registerAudioDeviceCallback(context: Context) {
                // Safe to call repeatedly. The flag is set only after registration succeeds, so a
                // failed attempt can be retried later.
                if (audioDeviceCallbackRegistered) return
                val callback = audioDeviceCallback ?: return
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                runCatching {
                        audioManager.registerAudioDeviceCallback(callback, audioDeviceCallbackHandler)
                        audioDeviceCallbackRegistered = true
                }.onFailure { error ->
                        Log.w("TalrilinNativeCall", "register audio device callback failed error=${error.message}", error)
                }
        }

        private fun scheduleAudioDeviceStatePublish(reason: String) {
                // Debounces device events: each call cancels the pending publish, so a burst of
                // changes produces one publish 120 ms after the last event.
                audioDevicePublishRunnable?.let(audioDeviceCallbackHandler::removeCallbacks)
                val runnable = Runnable {
                        audioDevicePublishRunnable = null
                        val call = currentCall ?: return@Runnable
                        Log.d("TalrilinNativeCall", "audio device callback publish reason=$reason outputs=${availableAudioOutputs().joinToString(",")}")
                        // With no session state, this publishes phase "joined" with joined set to
                        // false.
                        publishState(call, sessionFlow.value?.phase ?: "joined", sessionFlow.value?.joined == true)
                }
                audioDevicePublishRunnable = runnable
                audioDeviceCallbackHandler.postDelayed(runnable, 120L)
        }

        private fun releaseAudioSession() {
                val context = appContext ?: return
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // If an earlier step throws, the later resets are skipped silently, and the route
                // and focus fields keep their old values.
                runCatching {
                        audioManager.isSpeakerphoneOn = false
                        // clearCommunicationDevice exists only from API 31 (S) onward.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                audioManager.clearCommunicationDevice()
                        }
                        selectedAudioOutput = ""
                        audioRouteError = ""
                        audioManager.mode = AudioManager.MODE_NORMAL
                        @Suppress("DEPRECATION")
                        audioManager.abandonAudioFocus(null)
                        audioFocusState = "none"
                }
        }

        private fun isDeviceLocked(): Boolean {
                // Without a context the device is reported as unlocked.
                val context = appContext ?: return false
                val keyguard = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                return keyguard?.isKeyguardLocked == true
        }


        /**
         * Bluetooth and headset always win. For video the speaker comes before the earpiece, and
         * for audio the earpiece comes first. Example: outputs [earpiece, speaker] give "speaker"
         * for video and "earpiece" for audio.
         */
        private fun resolveDefaultAudioRoute(kind: String): String {
                val outputs = availableAudioOutputs()
                return when {
                        "bluetooth" in outputs -> "bluetooth"
                        "headset" in outputs -> "headset"
                        kind == "video" && "speaker" in outputs -> "speaker"
                        kind == "video" && "earpiece" in outputs -> "earpiece"
                        "earpiece" in outputs -> "earpiece"
                        "speaker" in outputs -> "speaker"
                        // Used when no known output is listed at all.
                        kind == "video" -> "speaker"
                        else -> "earpiece"
                }
        }

        private fun normalizeAudioRoute(route: String): String {
                // Unknown routes become an empty string. Default routes resolve against the
                // current call's kind, or "audio" when there is no call.
                return when (route.trim()) {
                        "speaker",
                        "earpiece",
                        "headset",
                        "bluetooth",
                        -> route.trim()
                        "force_speaker" -> "speaker"
                        "system_default",
                        "default",
                        -> resolveDefaultAudioRoute(currentCall?.kind ?: "audio")
                        else -> ""
                }
        }

}
