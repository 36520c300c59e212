/*
 * Receives HMS pushes: each data message goes to PushMessageHandler with its sent time, a source
 * tag and ordinary presentation enabled, and each new token is recorded under "hms".
 */
package ru.talrilin.messenger.push

import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class TalrilinHmsMessageService : HmsMessageService() {
    override fun onMessageReceived(message: RemoteMessage) {
        PushMessageHandler.handle(
            context = applicationContext,
            data = message.dataOfMap ?: emptyMap(),
            sentTime = message.sentTime,
            source = "hms_push_message",
            presentOrdinary = true,
        )
    }

    override fun onNewToken(token: String) {
        PushTokenStore.recordToken(applicationContext, "hms", token)
    }
}
