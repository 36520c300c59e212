/*
 * Records, per user, whether an incoming call or conference invitation generation has been
 * resolved, in a private SharedPreferences file. Each public method builds a ledger over that file
 * and passes it a composite key. The session user id comes from the stored session JSON. `clear`
 * wipes the entries of every user at once.
 */
package ru.talrilin.messenger.calling

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

object IncomingInvitationStore {
  private const val PREFS = "incoming_invitation_resolutions"

  /**
   * Joins user, kind and id, so the same id is tracked separately as a call and as a conference,
   * e.g. user "u1", id "42", call gives "u1:call:42".
   */
  private fun key(userId: String, id: String, conference: Boolean): String = "$userId:${if (conference) "conference" else "call"}:$id"

  /**
   * Yields "" when there is no session, no user or no id; a missing session becomes "", which
   * JSONObject rejects with an exception that is caught here.
   */
  fun currentUserId(context: Context): String = try {
    JSONObject(NativeCallRuntimeStore.readSessionJson(context).orEmpty()).optJSONObject("user")?.optString("id").orEmpty()
  } catch (error: Exception) {
    ""
  }

  /**
   * A fresh ledger is made on every call; its only state is the prefs file, where a missing key
   * reads as 0 and writes use commit() so they are on disk before returning.
   */
  private fun ledger(context: Context): IncomingInvitationLedger {
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    return IncomingInvitationLedger(object : InvitationGenerationStorage {
      override fun read(key: String): Long = prefs.getLong(key, 0L)
      override fun write(key: String, value: Long) {
        prefs.edit().putLong(key, value).commit()
      }
    })
  }

  @Synchronized
  fun isResolved(context: Context, userId: String, callId: String, generation: Long, conference: Boolean = false): Boolean =
      ledger(context).isResolved(key(userId, callId, conference), generation)

  @Synchronized
  fun rememberIncoming(context: Context, userId: String, callId: String, generation: Long, conference: Boolean = false): Boolean =
      ledger(context).rememberIncoming(key(userId, callId, conference), generation)

  @Synchronized
  fun resolve(context: Context, userId: String, callId: String, generation: Long, conference: Boolean = false, onResolved: () -> Unit = {}): Boolean =
      ledger(context).resolve(key(userId, callId, conference), generation, onResolved)

  // Last seen generation for the invitation of the current session user.
  fun generation(context: Context, id: String, conference: Boolean = false): Long =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("seen:${key(currentUserId(context), id, conference)}", 0L)

  fun clear(context: Context) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
  }
}
