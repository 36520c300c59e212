package ru.talrilin.messenger.updates

/**
 * What a client's check, resume or activity result found. hardUnavailable marks a failure that
 * makes the source unusable, so the module falls back at once.
 */
data class UpdateCheckResult(
  val candidate: UpdateCandidate? = null,
  val inProgress: Boolean = false,
  val downloaded: Boolean = false,
  val failure: FailureCategory = FailureCategory.NONE,
  val hardUnavailable: Boolean = false,
  val message: String? = null,
)
