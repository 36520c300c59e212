// Stand-in for the Huawei HMS Push SDK's com.huawei.hms.push.RemoteMessage (not served on Maven
// Central): a data message as HMS Core hands it to HmsMessageService.
package com.huawei.hms.push

class RemoteMessage(
    val dataOfMap: Map<String, String>?,
    val sentTime: Long,
)
