/*
 * Call notification text and media state, by default an active call, unmuted, camera off.
 */
package ru.talrilin.messenger.calling

data class ActiveCallServiceMetadata(
  val title: String = "Звонок",
  val body: String = "Звонок продолжается",
  val state: String = "active",
  val microphoneMuted: Boolean = false,
  val cameraEnabled: Boolean = false,
)
