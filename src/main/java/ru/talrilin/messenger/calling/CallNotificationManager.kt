package ru.talrilin.messenger.calling

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.R

/**
 * Posts the call notifications on the "calls_v2" channel. A notification's id is derived from the
 * descriptor id alone (no tag), so the foreground service's notification for "call:active:<id>"
 * and one presented for the same descriptor id are the same notification.
 */
object CallNotificationManager {
  internal const val CHANNEL_ID = "calls_v2"
  private const val SOURCE = "android_notification"

  fun ensureCallChannel(context: Context) {
    // Notification channels exist only from API 26.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // An existing channel keeps the settings the user gave it.
    if (manager.getNotificationChannel(CHANNEL_ID) != null) return
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, "Звонки", NotificationManager.IMPORTANCE_HIGH).apply {
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        setSound(
          RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build(),
        )
      },
    )
  }

  /** Returns the descriptor id as the key JS later passes to dismiss. */
  fun present(context: Context, descriptor: CallNotificationDescriptor): String {
    ensureCallChannel(context)
    try {
      NotificationManagerCompat.from(context)
        .notify(descriptor.notificationId(), buildNotification(context, descriptor, false))
    } catch (e: SecurityException) {
      // Posting notifications is not permitted; nothing is shown.
    }
    return descriptor.id
  }

  /** True when a notification with this identifier was showing. */
  fun dismiss(context: Context, identifier: String): Boolean {
    val key = identifier.trim()
    if (key.isEmpty()) return false
    val manager = context.getSystemService(NotificationManager::class.java) ?: return false
    val notificationId = notificationIdFor(key)
    val shown = manager.activeNotifications.any { it.id == notificationId && it.tag == null }
    manager.cancel(notificationId)
    return shown
  }

  /**
   * Incoming calls open or answer through the app and ring until handled; active calls offer
   * mute and hang-up. The notification for the foreground service is always ongoing.
   */
  fun buildNotification(
    context: Context,
    descriptor: CallNotificationDescriptor,
    foregroundService: Boolean,
  ): Notification {
    val ongoing = descriptor.sticky || foregroundService
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_call_phone_outline)
      .setContentTitle(descriptor.title)
      .setContentText(descriptor.body)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setOngoing(ongoing)
      .setAutoCancel(!ongoing)
      .setSilent(!descriptor.sound)
      .setContentIntent(activityIntent(context, descriptor, "open_call"))
    if (descriptor.startedAtMs > 0) {
      builder.setWhen(descriptor.startedAtMs).setShowWhen(true).setUsesChronometer(true)
    } else {
      builder.setShowWhen(false)
    }
    if (foregroundService) {
      builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
    }
    when (descriptor.categoryIdentifier) {
      "call_incoming" -> {
        builder
          .setFullScreenIntent(activityIntent(context, descriptor, "open_call"), true)
          .addAction(0, "Отклонить", receiverIntent(context, descriptor, "decline_call"))
          .addAction(0, "Ответить", receiverIntent(context, descriptor, "answer_call"))
      }
      "call_active" -> {
        if (descriptor.microphoneMuted) {
          builder.addAction(0, "Включить микрофон", receiverIntent(context, descriptor, "unmute_call"))
        } else {
          builder.addAction(0, "Выключить микрофон", receiverIntent(context, descriptor, "mute_call"))
        }
        builder.addAction(0, "Завершить", receiverIntent(context, descriptor, "hangup_call"))
      }
    }
    val notification = builder.build()
    if (descriptor.categoryIdentifier == "call_incoming" && descriptor.sound) {
      // The ringtone repeats until the notification is answered, declined or dismissed.
      notification.flags = notification.flags or Notification.FLAG_INSISTENT
    }
    return notification
  }

  /** Must give the same value as CallNotificationDescriptor.notificationId() for an equal id. */
  internal fun notificationIdFor(identifier: String): Int {
    val hash = identifier.hashCode()
    return if (hash == Int.MIN_VALUE) 0 else kotlin.math.abs(hash)
  }

  // The tap time is left out, so CallActionStore.fromIntent stamps the action when it arrives.
  private fun Intent.putCallExtras(descriptor: CallNotificationDescriptor, action: String): Intent = apply {
    putExtra("call_action", action)
    putExtra("call_id", descriptor.callId)
    putExtra("call_action_source", SOURCE)
    putExtra("recipient_user_id", descriptor.recipientUserId)
    putExtra("invitation_generation", descriptor.invitationGeneration)
  }

  private fun requestCode(descriptor: CallNotificationDescriptor, action: String): Int =
    "${descriptor.id}:$action".hashCode()

  private fun activityIntent(context: Context, descriptor: CallNotificationDescriptor, action: String): PendingIntent =
    PendingIntent.getActivity(
      context,
      requestCode(descriptor, action),
      Intent(context, MainActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        putCallExtras(descriptor, action)
      },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  private fun receiverIntent(context: Context, descriptor: CallNotificationDescriptor, action: String): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      requestCode(descriptor, action),
      Intent(context, CallActionReceiver::class.java).putCallExtras(descriptor, action),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
}
