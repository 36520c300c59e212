/*
 * Carries the text, state and microphone and camera flags for a call's foreground-service display.
 */
package ru.talrilin.messenger.calling

data class NativeCallForegroundServiceUpdate(
  val callId: String,
  val title: String,
  val body: String,
  val state: String,
  val microphoneMuted: Boolean = false,
  val cameraEnabled: Boolean = false,
)
