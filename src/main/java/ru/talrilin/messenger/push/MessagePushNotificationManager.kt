/*
 * Turns a push payload map into a high-priority system notification whose tap opens MainActivity
 * with a view intent for the payload's url. present first makes sure the channel exists, then
 * derives one event id that serves as the notification tag and, through its hash, as both the
 * PendingIntent request code and the notification id, so posting the same id again replaces the
 * earlier notification instead of adding one.
 */
package ru.talrilin.messenger.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ru.talrilin.messenger.MainActivity
import ru.talrilin.messenger.R

internal object MessagePushNotificationManager {
    private const val CHANNEL_ID = "messages"

    fun present(context: Context, data: Map<String, String>) {
        ensureChannel(context)
        // The id falls back from message_id to push_event_id to the current time in milliseconds,
        // so a payload with neither still gets its own notification.
        val eventId = data["message_id"].orEmpty().ifEmpty {
            data["push_event_id"].orEmpty()
        }.ifEmpty {
            System.currentTimeMillis().toString()
        }
        // A missing or blank url becomes the app's own scheme, so a tap always has a target.
        val url = (data["url"] ?: "").trim().ifEmpty { "talrilin://open" }
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(url),
            context,
            MainActivity::class.java,
        ).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // With FLAG_UPDATE_CURRENT, a repeat of the same id updates the existing PendingIntent to
        // carry the newer url.
        val pendingIntent = PendingIntent.getActivity(
            context,
            eventId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(data["title"].orEmpty().ifEmpty { "Искра" })
            .setContentText(data["body"] ?: "")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setNumber(1)
            .build()
        try {
            // A post with the same tag and id as a visible notification replaces it.
            NotificationManagerCompat.from(context).notify(eventId, eventId.hashCode(), notification)
        } catch (e: SecurityException) {
            // Posting notifications is not permitted; drop silently.
        }
    }

    private fun ensureChannel(context: Context) {
        // Channels exist only from API 26; on older releases the builder's priority is used
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once and left alone afterwards.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    "Сообщения",
                    NotificationManager.IMPORTANCE_HIGH,
                ),
            )
        }
    }
}
