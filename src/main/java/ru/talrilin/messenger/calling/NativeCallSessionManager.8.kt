package ru.talrilin.messenger.calling

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.util.Log

object NativeCallSessionManager {
    private var appContext: Context? = null
    private var currentCall: NativeCallSnapshot? = null
    private var selectedAudioOutput: String = ""
    private var audioRouteError: String = ""
    private fun availableAudioOutputs(): List<String> {
        // Without a context, a fixed earpiece/speaker pair is returned.
        val context = appContext ?: return listOf("earpiece", "speaker")
        val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // A linked set drops repeats, such as two headsets, and keeps first-seen order.
        val outputs = linkedSetOf<String>()
        val deviceTypes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            manager.availableCommunicationDevices.map { it.type }
        } else {
            manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
        }
        deviceTypes.forEach { type ->
            when (type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> outputs += "earpiece"
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> outputs += "speaker"
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE -> outputs += "headset"
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                AudioDeviceInfo.TYPE_BLE_HEADSET -> outputs += "bluetooth"
            }
        }
        // Speaker is always offered, even if the device list does not report it.
        if (!outputs.contains("speaker")) {
            outputs += "speaker"
        }
        return outputs.toList()
    }

    fun applyAudioRoute(route: String): NativeCallAudioDeviceRouteInfo {
        var desired = normalizeAudioRoute(route)
        if (desired.isBlank()) {
            desired = resolveDefaultAudioRoute(currentCall?.kind ?: "audio")
        }
        // Checked after the blank fallback, so a route that is named but not currently present
        // also falls back to the call-kind default.
        if (!availableAudioOutputs().contains(desired)) {
            desired = resolveDefaultAudioRoute(currentCall?.kind ?: "audio")
        }

        val manager = requireContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        runCatching {
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val targetDevice = findCommunicationDeviceForRoute(manager, desired)
                if (targetDevice != null) {
                    if (!manager.setCommunicationDevice(targetDevice)) {
                        throw IllegalStateException("Android did not accept audio route $desired")
                    }
                } else {
                    // With no matching device, the override is cleared and Android picks its own
                    // default route.
                    manager.clearCommunicationDevice()
                }
            } else {
                // Before S only the speakerphone can be toggled, so any non-speaker route just
                // turns it off.
                manager.isSpeakerphoneOn = desired == "speaker"
            }
            // These are set only on success; on failure the previous selection stays and the error
            // text is kept.
            selectedAudioOutput = desired
            audioRouteError = ""
            Log.d("TalrilinNativeCall", "audio route requested route=$desired")
        }.onFailure { error ->
            audioRouteError = error.message.orEmpty()
            Log.w("TalrilinNativeCall", "select audio route failed route=$route error=${error.message}", error)
        }
        // The result is built for the desired route even when applying it failed.
        return getAudioDeviceRouteInfo(desired)
    }

    // Returns the first available communication device whose type matches the route, in preference order.
    private fun findCommunicationDeviceForRoute(manager: AudioManager, route: String): AudioDeviceInfo? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return null
        }
        val deviceTypes = when (route) {
            "speaker" -> listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            "earpiece" -> listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
            "bluetooth" -> listOf(
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
                AudioDeviceInfo.TYPE_BLE_HEADSET,
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            )
            "headset" -> listOf(
                AudioDeviceInfo.TYPE_WIRED_HEADSET,
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
                AudioDeviceInfo.TYPE_USB_HEADSET,
                AudioDeviceInfo.TYPE_USB_DEVICE,
            )
            else -> emptyList()
        }
        // The list order sets the preference: for "bluetooth", any SCO device is chosen before
        // BLE, and BLE before A2DP, whatever order Android lists the devices in.
        return deviceTypes
            .asSequence()
            .mapNotNull { type -> manager.availableCommunicationDevices.firstOrNull { it.type == type } }
            .firstOrNull()
    }

    private fun resolveCurrentAudioRoute(manager: AudioManager): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This is empty when there is no communication device or its type is not mapped.
            return manager.communicationDevice
                ?.type
                ?.let(::normalizeAudioDeviceType)
                .orEmpty()
        }
        return when {
            manager.isSpeakerphoneOn -> "speaker"
            manager.isBluetoothScoOn -> "bluetooth"
            manager.isWiredHeadsetOn -> "headset"
            manager.isSpeakerphoneOn -> "speaker"
            else -> "earpiece"
        }
    }

    private fun normalizeAudioDeviceType(type: Int): String? {
        return when (type) {
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE -> "headset"
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "bluetooth"
            else -> null
        }
    }

}
