package ru.talrilin.messenger.calling

import android.content.Context

/**
 * Remembers the call answered from the Telecom incoming-call screen until JS asks for it once.
 */
object CallResumeStore {
  private const val PREFS = "talrilin_call_resume"
  private const val KEY_ANSWERED_CALL_ID = "pending_answered_call_id"

  private fun prefs(context: Context) =
    context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  @Synchronized
  fun persistPendingAnsweredCall(context: Context, callId: String) {
    val normalized = callId.trim()
    if (normalized.isEmpty()) return
    prefs(context).edit().putString(KEY_ANSWERED_CALL_ID, normalized).commit()
  }

  // Read-once: the stored id is removed as it is returned.
  @Synchronized
  fun consumePendingAnsweredCall(context: Context): String? {
    val stored = prefs(context).getString(KEY_ANSWERED_CALL_ID, null)?.trim().orEmpty()
    prefs(context).edit().remove(KEY_ANSWERED_CALL_ID).commit()
    return stored.ifEmpty { null }
  }
}
