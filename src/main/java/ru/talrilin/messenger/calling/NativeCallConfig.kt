/*
 * Call settings: the LiveKit server URL and optional reliability settings.
 */
package ru.talrilin.messenger.calling

data class NativeCallConfig(
  val livekitUrl: String,
  val reliability: NativeCallReliabilityConfig? = null
)
