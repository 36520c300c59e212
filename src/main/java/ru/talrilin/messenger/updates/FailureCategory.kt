/*
 * Names the failure kinds an update client can report, each paired with the lowercase snake-case
 * string used on the wire.
 */
package ru.talrilin.messenger.updates

/**
 * Failure classes reported by update clients, each with its wire name.
 */
enum class FailureCategory(val wireName: String) {
  /**
   * NONE means no failure occurred; every other constant names exactly one failure kind.
   */
  NONE("none"),
  OFFLINE("offline"),
  STORE_MISSING("store_missing"),
  API_UNAVAILABLE("api_unavailable"),
  APP_NOT_OWNED("app_not_owned"),
  UNAUTHORIZED("unauthorized"),
  UNSUPPORTED("unsupported"),
  RETRYABLE("retryable"),
  STAGED_ROLLOUT("staged_rollout"),
  INVALID_METADATA("invalid_metadata"),
  INVALID_ARTIFACT("invalid_artifact"),
  INSTALL_PERMISSION("install_permission"),
  USER_CANCELLED("user_cancelled"),
  NO_ELIGIBLE_SOURCE("no_eligible_source"),
  INTERNAL("internal"),
}
