/*
 * Shows and cancels conference invitation notifications built from raw push data. present parses
 * the push, posts the notification on the shared call channel, and wires the tap and Join to
 * MainActivity and Decline to CallActionReceiver through PendingIntents. These carry the
 * invitation's ids and generation. The notification id is derived from the session id, so dismiss
 * can cancel the same notification knowing only that id.
 */
package ru.talrilin.messenger.calling

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.R

/**
 * The invitation to a conference session, one notification per session id. Joining goes through
 * the app; dismissing goes to CallActionReceiver.
 */
object ConferenceNotificationManager {
  private const val SOURCE = "android_notification"

  /**
   * The "conference:" prefix keeps this key apart from the bare descriptor ids that call
   * notifications hash. Trimming makes present and dismiss agree, so "s1" and " s1 " give the same
   * id.
   */
  private fun notificationId(conferenceSessionId: String): Int =
    CallNotificationManager.notificationIdFor("conference:${conferenceSessionId.trim()}")

  /** Takes the raw push data; a push without a conference session id shows nothing. */
  fun present(context: Context, data: Map<String, String>) {
    val payload = IncomingCallPushPayload.fromData(data) ?: return
    val sessionId = payload.conferenceSessionId
    // Only invitations bound to a session are shown, because the session id keys the notification.
    if (sessionId.isEmpty()) return
    CallNotificationManager.ensureCallChannel(context)
    // Reuses the call channel and creates it here if it is missing, so the invitation takes the
    // channel's ringtone and importance settings.
    val notification = NotificationCompat.Builder(context, CallNotificationManager.CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_call_phone_outline)
      .setContentTitle(payload.callerName)
      .setContentText(
        if (payload.kind == "video") "Приглашение в видеоконференцию" else "Приглашение в конференцию",
      )
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setContentIntent(actionIntent(context, payload, "join_conference", activity = true))
      .addAction(0, "Отклонить", actionIntent(context, payload, "dismiss_conference", activity = false))
      .addAction(0, "Присоединиться", actionIntent(context, payload, "join_conference", activity = true))
      .build()
    // Without notification permission, notify throws SecurityException. It is swallowed, so a push
    // handler calling present does not fail.
    try {
      NotificationManagerCompat.from(context).notify(notificationId(sessionId), notification)
    } catch (e: SecurityException) {
      // Posting notifications is not permitted; nothing is shown.
    }
  }

  fun dismiss(context: Context, conferenceSessionId: String) {
    // A blank id is ignored rather than cancelling the notification keyed by the bare
    // "conference:" prefix.
    if (conferenceSessionId.isBlank()) return
    context.getSystemService(NotificationManager::class.java)?.cancel(notificationId(conferenceSessionId))
  }

  // The action's call id is the conference id, or the session id when the push names no conference.
  private fun actionIntent(
    context: Context,
    payload: IncomingCallPushPayload,
    action: String,
    activity: Boolean,
  ): PendingIntent {
    val intent = Intent(context, if (activity) MainActivity::class.java else CallActionReceiver::class.java).apply {
      if (activity) {
        // CLEAR_TOP with SINGLE_TOP hands the action to a running MainActivity through onNewIntent
        // instead of stacking a second copy.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      }
      putExtra("call_action", action)
      putExtra("call_id", payload.conferenceId.ifEmpty { payload.conferenceSessionId })
      putExtra("call_action_source", SOURCE)
      putExtra("conference_id", payload.conferenceId)
      putExtra("conference_session_id", payload.conferenceSessionId)
      putExtra("invitation_generation", payload.invitationGeneration)
      putExtra("recipient_user_id", payload.recipientUserId)
    }
    // The code differs per session and action, so Decline and Join get separate PendingIntents.
    // The tap and Join share one, and FLAG_UPDATE_CURRENT replaces its extras when the same
    // invitation is posted again.
    val requestCode = "conference:${payload.conferenceSessionId}:$action".hashCode()
    val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    return if (activity) {
      PendingIntent.getActivity(context, requestCode, intent, flags)
    } else {
      PendingIntent.getBroadcast(context, requestCode, intent, flags)
    }
  }
}
