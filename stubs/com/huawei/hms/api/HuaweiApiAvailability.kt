// Stand-in for the Huawei HMS Core SDK's com.huawei.hms.api.HuaweiApiAvailability (the HMS SDK is not
// served on Maven Central). It plays the device's HMS Core service: this device has no HMS Core, so it
// answers as such a device does.
package com.huawei.hms.api

import android.content.Context

class HuaweiApiAvailability private constructor() {
  /** Returns SERVICE_MISSING: HMS Core is not available on this device. */
  fun isHuaweiMobileServicesAvailable(@Suppress("UNUSED_PARAMETER") context: Context): Int = SERVICE_MISSING

  companion object {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1

    private val instance = HuaweiApiAvailability()

    @JvmStatic
    fun getInstance(): HuaweiApiAvailability = instance
  }
}
