/*
 * Describes one catalog channel: whether it is published and its URL.
 */
package ru.talrilin.messenger.updates

data class CatalogChannel(
  val published: Boolean,
  val url: String,
)
