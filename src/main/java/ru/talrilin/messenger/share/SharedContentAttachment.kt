/*
 * Describes one shared file, and unless an id is given, each attachment gets a random prefixed
 * client id.
 */
package ru.talrilin.messenger.share

import java.util.UUID

data class SharedContentAttachment(
  val uri: String,
  val name: String,
  val type: String,
  val clientAttachmentId: String = "attachment-${UUID.randomUUID()}",
  val width: Int? = null,
  val height: Int? = null,
)
