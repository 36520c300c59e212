/*
 * Describes a reconnect step: its status, attempt number, delay and reason.
 */
package ru.talrilin.messenger.calling

data class NativeCallReconnectPlan(
  val status: String,
  val attempt: Int,
  val delayMs: Long = 0,
  val reason: String = ""
)
