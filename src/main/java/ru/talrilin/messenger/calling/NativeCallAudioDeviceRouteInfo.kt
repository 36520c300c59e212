/*
 * Immutable snapshot of the requested, selected and available audio devices and outputs for a
 * call, plus error text.
 */
package ru.talrilin.messenger.calling

data class NativeCallAudioDeviceRouteInfo(
  val requestedAudioDevice: String = "",
  val selectedAudioDevice: String = "",
  val currentAudioOutput: String = "",
  val currentAudioInput: String = "",
  val availableAudioDevices: List<String> = emptyList(),
  val availableAudioOutputs: List<String> = emptyList(),
  val audioDeviceError: String = "",
  val audioRouteError: String = audioDeviceError,
  val changedAt: Double = System.currentTimeMillis().toDouble()
)
