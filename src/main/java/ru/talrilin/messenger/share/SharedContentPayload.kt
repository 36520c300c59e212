/*
 * One share event: optional text, attachments, receive time, source and any errors.
 */
package ru.talrilin.messenger.share

data class SharedContentPayload(
  val id: String,
  val text: String?,
  val attachments: List<SharedContentAttachment>,
  val receivedAt: Double,
  val source: String = "android_share_intent",
  val errors: List<String> = emptyList(),
)
