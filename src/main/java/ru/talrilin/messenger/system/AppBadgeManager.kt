/*
 * Sets or clears the launcher icon badge through ShortcutBadger and, when the count reaches zero,
 * also cancels the active notifications posted on the message channel. Both paths catch any
 * Throwable, log a warning and return false instead of throwing.
 */
package ru.talrilin.messenger.system

import android.app.NotificationManager
import android.content.Context
import android.service.notification.StatusBarNotification
import android.util.Log
import me.leolin.shortcutbadger.ShortcutBadger

object AppBadgeManager {
  private const val TAG = "TalrilinAppBadge"

  private const val MESSAGE_CHANNEL_ID = "messages"

  fun setCount(context: Context, count: Int): Boolean {
    // Negative counts are treated as zero, so setCount(context, -3) clears the badge and cancels
    // the message notifications.
    val nextCount = count.coerceAtLeast(0)
    if (nextCount == 0) {
      // The result of the cancel step is ignored here; only the badge call decides what setCount
      // returns.
      clearMessageNotifications(context)
    }

    return try {
      if (nextCount == 0) {
        ShortcutBadger.removeCount(context)
      } else {
        ShortcutBadger.applyCount(context, nextCount)
      }
    } catch (error: Throwable) {
      Log.w(TAG, "Unable to set launcher badge count=$nextCount", error)
      false
    }
  }

  // Cancels every active notification posted on the message channel.
  fun clearMessageNotifications(context: Context): Boolean {
    return try {
      val notificationManager =
          context.getSystemService(NotificationManager::class.java) ?: return false
      val messageNotifications =
          notificationManager.activeNotifications.filter {
            it.notification.channelId == MESSAGE_CHANNEL_ID
          }
      messageNotifications.forEach { notification: StatusBarNotification ->
        notificationManager.cancel(notification.tag, notification.id)
      }
      true
    } catch (error: Throwable) {
      Log.w(TAG, "Unable to clear presented message notifications", error)
      false
    }
  }
}
