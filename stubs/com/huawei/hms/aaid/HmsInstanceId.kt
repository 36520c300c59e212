// Stand-in for the Huawei HMS Core SDK's com.huawei.hms.aaid.HmsInstanceId (not served on Maven
// Central). Tokens come from the device's HMS Core service; without it (see HuaweiApiAvailability)
// every request fails, as it does on a device without HMS.
package com.huawei.hms.aaid

import android.content.Context
import com.huawei.hms.api.HuaweiApiAvailability

class HmsInstanceId private constructor(private val context: Context) {
  fun getToken(appId: String, scope: String): String {
    requireHmsCore()
    throw IllegalStateException("HMS Core did not return a token for $appId/$scope")
  }

  fun deleteToken(appId: String, scope: String) {
    requireHmsCore()
    throw IllegalStateException("HMS Core could not delete the token for $appId/$scope")
  }

  private fun requireHmsCore() {
    val status = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context)
    if (status != HuaweiApiAvailability.SUCCESS) {
      throw IllegalStateException("HMS Core is not available on this device (status $status)")
    }
  }

  companion object {
    @JvmStatic
    fun getInstance(context: Context): HmsInstanceId = HmsInstanceId(context.applicationContext ?: context)
  }
}
