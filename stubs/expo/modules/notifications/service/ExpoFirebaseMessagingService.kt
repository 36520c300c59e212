// Stand-in for expo-notifications' expo.modules.notifications.service.ExpoFirebaseMessagingService
// (expo npm ships only uncompiled source). The real service hands FCM messages and tokens on to
// Expo's JS notification listeners, which do not run here; this one keeps the last message and token
// that reached it, so a host or a test can see what the app's own service passed on.
package expo.modules.notifications.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    lastMessageData = remoteMessage.data.toMap()
    Log.d(TAG, "message handed to Expo keys=${remoteMessage.data.keys}")
  }

  override fun onNewToken(token: String) {
    lastToken = token
    Log.d(TAG, "token handed to Expo")
  }

  companion object {
    private const val TAG = "ExpoFirebaseMessaging"

    @Volatile
    var lastMessageData: Map<String, String>? = null
      private set

    @Volatile
    var lastToken: String? = null
      private set
  }
}
