/*
 * Pairs a stop decision with the service metadata to show.
 */
package ru.talrilin.messenger.calling

internal data class ActiveCallPromotionResult(
  val shouldStop: Boolean,
  val metadata: ActiveCallServiceMetadata,
)
