/*
 * Lets the app's push handler try each FCM message first and forwards only unhandled ones to the
 * Expo notifications service. New tokens are recorded under "fcm" before the parent handles them.
 */
package ru.talrilin.messenger.calling

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

import ru.talrilin.messenger.push.PushMessageHandler
import ru.talrilin.messenger.push.PushTokenStore

class CallFirebaseMessagingService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val handled = PushMessageHandler.handle(
      applicationContext,
      remoteMessage.data,
      remoteMessage.sentTime,
      "fcm_push_message",
      true,
    )
    if (!handled) {
      super.onMessageReceived(remoteMessage)
    }
  }

  override fun onNewToken(token: String) {
    PushTokenStore.recordToken(applicationContext, "fcm", token)
    super.onNewToken(token)
  }
}
