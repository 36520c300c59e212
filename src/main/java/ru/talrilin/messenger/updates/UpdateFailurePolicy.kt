package ru.talrilin.messenger.updates

import android.content.SharedPreferences

/**
 * Counts retryable failures per source in the "talrilin_android_updates" preferences. Fallback
 * starts at the third failure in a row, or at the first one when the catalog marks the release
 * critical.
 */
internal class UpdateFailurePolicy(private val preferences: SharedPreferences) {
  fun recordRetryableFailureAndCheck(source: UpdateSource, critical: Boolean): Boolean {
    val failures = preferences.getInt(key(source), 0) + 1
    preferences.edit().putInt(key(source), failures).apply()
    return failures >= if (critical) CRITICAL_FAILURE_THRESHOLD else FAILURE_THRESHOLD
  }

  fun clear(source: UpdateSource) {
    preferences.edit().remove(key(source)).apply()
  }

  private fun key(source: UpdateSource) = "retryable_failures_${source.wireName}"

  companion object {
    private const val FAILURE_THRESHOLD = 3
    private const val CRITICAL_FAILURE_THRESHOLD = 1
    /**
     * A staged rollout gets 72 hours from the catalog's publishedAt to reach this device.
     */
    private const val STAGED_ROLLOUT_GRACE_MS = 72L * 60 * 60 * 1000

    fun stagedRolloutGraceExpired(publishedAt: Long, now: Long): Boolean =
      now - publishedAt >= STAGED_ROLLOUT_GRACE_MS
  }
}
