// Stand-in for Huawei AppGallery Connect's com.huawei.agconnect.config.AGConnectServicesConfig (not
// served on Maven Central). Reads the agconnect-services.json asset an app ships; values are looked up
// by a slash-separated path such as "client/app_id". No asset or no such key gives null.
package com.huawei.agconnect.config

import android.content.Context
import org.json.JSONObject

class AGConnectServicesConfig private constructor(private val config: JSONObject?) {
  fun getString(path: String): String? {
    var node: JSONObject = config ?: return null
    val keys = path.trim('/').split('/')
    keys.dropLast(1).forEach { key -> node = node.optJSONObject(key) ?: return null }
    val value = node.opt(keys.last())
    return if (value == null || value == JSONObject.NULL || value is JSONObject) null else value.toString()
  }

  companion object {
    private const val ASSET = "agconnect-services.json"

    @JvmStatic
    fun fromContext(context: Context): AGConnectServicesConfig {
      val text = try {
        context.assets.open(ASSET).bufferedReader().use { it.readText() }
      } catch (_: java.io.IOException) {
        null
      }
      return AGConnectServicesConfig(text?.let(::JSONObject))
    }
  }
}
