// Stand-in for expo-notifications' expo.modules.notifications.service.ExpoFirebaseMessagingService
// (expo npm ships only uncompiled source). The real service hands FCM messages and tokens on to
// Expo's JS notification listeners, which do not run here; this one logs what reached it.
package expo.modules.notifications.service

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    Log.d(TAG, "message handed to Expo keys=${remoteMessage.data.keys}")
  }

  override fun onNewToken(token: String) {
    Log.d(TAG, "token handed to Expo")
  }

  companion object {
    private const val TAG = "ExpoFirebaseMessaging"
  }
}
