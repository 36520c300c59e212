// Stand-in for the Huawei HMS Push SDK's com.huawei.hms.push.HmsMessageService (not served on Maven
// Central). On a device with HMS Core that service binds it to deliver messages and tokens; here
// nothing binds it, and a subclass receives what is handed to onMessageReceived/onNewToken.
package com.huawei.hms.push

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class HmsMessageService : Service() {
  open fun onMessageReceived(message: RemoteMessage) = Unit

  open fun onNewToken(token: String) = Unit

  override fun onBind(intent: Intent?): IBinder? = null
}
